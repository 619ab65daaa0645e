/*
 * Runs an audio-only chat: it builds a SnaChatVoiceClient and starts the chat as soon as the
 * service connects, with no renderers to hand over and no pausing or resuming of the client.
 */
package com.bratevik.chatlib.ui;

import android.content.ComponentName;
import android.os.IBinder;

import com.bratevik.chatlib.R;
import com.bratevik.chatlib.webrtc.AbsChatClient;
import com.bratevik.chatlib.webrtc.SnaChatVoiceClient;

public class VoiceChatActivity extends AbsChatActivity {
    @Override
    protected AbsChatClient getChatClient(String url, AbsChatClient.IChatClientListener listener) {
        return new SnaChatVoiceClient(this, url, new SnaChatClientListener());
    }
    
    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        super.onServiceConnected(componentName, iBinder);
        getClient().startChat();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_voice_chat;
    }
}
