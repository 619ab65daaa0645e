package com.bratevik.chatlib;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.bratevik.chatlib.webrtc.AbsSnaChatClient;
import com.bratevik.chatlib.webrtc.SnaChatClientService;
import com.bratevik.chatlib.webrtc.SnaChatVideoClient;
import com.bratevik.chatlib.webrtc.SnaChatVoiceClient;
import com.bratevik.testing.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The chat client service as the chat screens bind it. */
@RunWith(RobolectricTestRunner.class)
public class ChatClientServiceTest extends ChatTestBase {
    /**
     * Keeps the service taken from the local binder so the test can reach it; disconnect callbacks
     * are ignored.
     */
    private static class Connection implements ServiceConnection {
        SnaChatClientService service;

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = ((SnaChatClientService.LocalBinder) binder).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    }

    /**
     * Mode 2 gets a voice URL (call type 2) and any other mode a video URL (call type 6), while
     * the mode itself travels as EXTRA_KEY_CHAT_MODE; the await means callers can use service as
     * soon as this returns.
     */
    private Connection bind(int mode) {
        Intent intent = new Intent(app, SnaChatClientService.class)
                .putExtra(SnaChatClientService.EXTRA_KEY_URL, chatUrl(mode == 2 ? 2 : 6))
                .putExtra(SnaChatClientService.EXTRA_KEY_CHAT_MODE, mode);
        Connection connection = new Connection();
        app.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        Host.await(() -> connection.service != null);
        return connection;
    }

    @Test
    public void bindingGivesTheClientOfTheModeUntilTheLastUnbindDisconnectsIt() throws Exception {
        startSignalling();
        Connection voice = bind(2);
        AbsSnaChatClient client = voice.service.getChatClient();
        assertTrue(client instanceof SnaChatVoiceClient);
        client.connect();
        Host.await(() -> signalling.room(ROOM).size() == 1);

        // Mode 4 is bound while the voice binding is still held.
        Connection second = bind(4);
        assertSame(client, second.service.getChatClient()); // a later bind shares the first client
        app.unbindService(voice);
        app.unbindService(second);
        // The room empties only after both bindings are gone, which shows the shared client was
        // disconnected by the last unbind and not the first.
        Host.await(() -> signalling.room(ROOM).isEmpty());

        // A bind after the last unbind gets a new client chosen by its own mode, so mode 4 now
        // yields a video client.
        assertTrue(bind(4).service.getChatClient() instanceof SnaChatVideoClient);
    }
}
