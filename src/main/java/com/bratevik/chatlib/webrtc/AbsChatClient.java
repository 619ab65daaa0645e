/*
 * Turns a chat URL into a secure websocket connection to the host's /rtc endpoint, with the first
 * segment of the URL fragment as the room. The socket client gets the event listener that the
 * subclass returns from getEventListener. connect and disconnect open and close that socket and
 * keep a connected flag. Subclasses share the peer id list, own socket id and Handler held here.
 */
package com.bratevik.chatlib.webrtc;

import android.os.Build;
import android.os.Handler;

import java.net.URI;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;

import org.java_websocket.client.DefaultSSLWebSocketClientFactory;
import org.java_websocket.client.LollipopSSLWebSocketClientFactory;

import timber.log.Timber;

public abstract class AbsChatClient {

    public interface IChatClientListener {
        void onReceiveAnswerOrOffer(boolean isAnswer);
        void onGetPeers();
        void onRemotePeerDisconnected();
        void onMessage(String message);
    }

    protected static final String SCHEME = "wss://";

    protected String mMySocketId;

    protected List<String> mConnections = new ArrayList<>();

    protected Handler mHandler = new Handler();

    protected ChatWebSocketClient mSocketClient;

    private boolean mConnected;

    protected AbsChatClient(String url) {
        URI uri = URI.create(url);
        String room = uri.getFragment().split("/")[0];
        String server = SCHEME + uri.getHost() + "/rtc";
        mSocketClient = new ChatWebSocketClient(server, room, getEventListener());
        initSslFactory(mSocketClient);
    }

    private static void initSslFactory(ChatWebSocketClient appClient) {
        try {
            SSLContext sc = SSLContext.getInstance("TLS");
            // Default trust managers: server certificates are validated by the system
            sc.init(null, null, new java.security.SecureRandom());
            // KitKat and older get the default SSL factory, later levels the Lollipop one, both on
            // the same TLS context. Any exception is only printed, leaving neither factory set.
            if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                appClient.setWebSocketFactory(new DefaultSSLWebSocketClientFactory(sc));
            } else {
                appClient.setWebSocketFactory(new LollipopSSLWebSocketClientFactory(sc));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public synchronized void connect() {
        Timber.v("[connect]");
        mSocketClient.connect();
        // Records only that connect() was called, not the socket's actual state.
        mConnected = true;
    }

    public boolean isConnected() {
        return mConnected;
    }

    public synchronized void disconnect() {
        Timber.v("[disconnect]");
        if (mSocketClient != null) {
            mSocketClient.close();
            mSocketClient = null;
        }
        mConnections.clear();
        mConnected = false;
    }

    protected abstract ChatWebSocketClient.OnSocketEventListener getEventListener();
}
