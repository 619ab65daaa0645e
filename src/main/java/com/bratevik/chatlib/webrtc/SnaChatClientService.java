/*
 * Bound Android service that owns one chat client. The client is created on the first onBind from
 * the intent's mode and URL extras. Callers reach it through LocalBinder.getService followed by
 * getChatClient. onDestroy disconnects the client and drops the reference.
 */
package com.bratevik.chatlib.webrtc;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import timber.log.Timber;

public class SnaChatClientService extends Service {

    public static final String EXTRA_KEY_CHAT_MODE = "com.bratevik.chat.ChatMode";
    public static final String EXTRA_KEY_URL = "com.bratevik.chat.Url";

    //=============================================================================================
    // PRIVATE
    //=============================================================================================
    private AbsSnaChatClient mChatClient;
    /**
     * Returned from every onBind. getService hands back this service object directly, so binding
     * only works from the same process.
     */
    private final IBinder mBinder = new LocalBinder();



    //=============================================================================================
    // SERVICE
    //=============================================================================================
    @Override
    public IBinder onBind(Intent intent) {
        Timber.v("!!!!! SnaChatClientService onBind");
        // Later binds reuse the existing client and ignore their own extras.
        if (mChatClient == null) {
            // The mode defaults to video when the extra is absent. Every mode other than MODE_AUDIO,
            // MODE_CHAT included, gets the video client, which VideoChatActivity expects.
            int chatMode = intent.getIntExtra(EXTRA_KEY_CHAT_MODE, ChatMode.MODE_VIDEO);
            // The URL extra is passed on unchanged and is null when absent.
            String url = intent.getStringExtra(EXTRA_KEY_URL);

            switch (chatMode) {
                case ChatMode.MODE_AUDIO:
                    // Both clients are built with a null listener.
                    mChatClient = new SnaChatVoiceClient(this, url, null);
                    break;
                case ChatMode.MODE_VIDEO:
                default:
                    mChatClient = new SnaChatVideoClient(this, url, null);
                    break;
            }
        }
        return mBinder;
    }

    @Override
    public void onCreate() {
        Timber.v("!!!!! SnaChatClientService onCreate");
        super.onCreate();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Timber.v("!!!!! SnaChatClientService onUnbind");
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        Timber.v("!!!!! SnaChatClientService onDestroy");
        super.onDestroy();
        // No client exists before the first bind
        if (mChatClient != null) {
            mChatClient.disconnect();
        }
        // Cleared so getChatClient returns null after destruction.
        mChatClient = null;
    }

    public class LocalBinder extends Binder {
        public SnaChatClientService getService() {
            return SnaChatClientService.this;
        }

    }


    /**
     * Returns null before the first bind.
     */
    public AbsSnaChatClient getChatClient() {
        return mChatClient;
    }

}
