/*
 * Base class for the voice and video chat screens. onCreate reads the URL extra, saves the audio
 * state, then forces full music volume, normal mode and an unmuted microphone. It then binds
 * SnaChatClientService with the URL and the call type from its last digit. onServiceConnected
 * takes the service's chat client, sets the listener and connects it if needed. While the screen
 * is started, two Handler loops run: a connection check every 30 s that closes the chat after more
 * than 60 s without success, and an "active" broadcast every 10 s. onDestroy restores the saved
 * audio state and unbinds.
 */
package com.bratevik.chatlib.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.bratevik.chatlib.R;
import com.bratevik.chatlib.ui.fragments.ProgressDialogFragment;
import com.bratevik.chatlib.util.ChatNotificationManager;
import com.bratevik.chatlib.webrtc.AbsChatClient;
import com.bratevik.chatlib.webrtc.AbsSnaChatClient;
import com.bratevik.chatlib.webrtc.SnaChatClientService;

import timber.log.Timber;

abstract class AbsChatActivity extends Activity implements ServiceConnection, DialogInterface.OnCancelListener {

    /**
     * Created on the thread that builds the activity, so both runnables run on that thread.
     */
    protected Handler mHandler = new Handler();

    protected ProgressDialogFragment mProgressDialog;
    private AudioManager mAudioManager;

    /**
     * Stays MODE_INVALID, and mAudioManager stays null, when onCreate finishes early; onDestroy
     * then restores nothing.
     */
    private int mSavedAudioMode = AudioManager.MODE_INVALID;
    private boolean mSavedIsMicrophoneMute = false;
    /**
     * mBound follows the live service connection; mBindRequested holds the bindService result and
     * alone decides whether onDestroy unbinds.
     */
    protected boolean mBound;
    private boolean mBindRequested;
    private AbsSnaChatClient mClient;
    private int mSavedVolume;

    public static Intent getStartIntent(Context context, Class<? extends AbsChatActivity> cls, String url) {
        Intent intent = new Intent(context, cls);
        // The key must match the one onCreate reads, or the chat screen shows a toast and finishes
        // at once.
        intent.putExtra("com.bratevik.chatlib.ui.IncomingCallActivity.EXTRA_URL", url);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Timber.v("!!!!!onCreate: " + this);

        super.onCreate(savedInstanceState);

        ChatNotificationManager.cancelNotification(this);

        final int layoutId = getLayoutId();
        setContentView(layoutId);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);    // keep screen on while call

        initViews();

        // Without the URL extra, audio is left untouched and no bind is attempted.
        if (getIntent() != null && getIntent()
                .hasExtra("com.bratevik.chatlib.ui.IncomingCallActivity.EXTRA_URL")) {

            mAudioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
            mSavedAudioMode = mAudioManager.getMode();
            mSavedIsMicrophoneMute = mAudioManager.isMicrophoneMute();
            mSavedVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            // Flag 0 sets the volume without showing volume UI or playing a sound.
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
            mAudioManager.setMode(AudioManager.MODE_NORMAL);
            mAudioManager.setMicrophoneMute(false);


            Intent intent = new Intent(this, SnaChatClientService.class);

            String url = getIntent().getStringExtra("com.bratevik.chatlib.ui.IncomingCallActivity.EXTRA_URL");

            intent.putExtra("com.bratevik.chat.Url", url);
            // The mode is the URL's last digit read as a bitmask; for example, ".../3" gives 2.
            intent.putExtra("com.bratevik.chat.ChatMode", AbsCallActivity.getCallType(url));
            // BIND_AUTO_CREATE creates the service if it is not running. A false result leaves
            // mBindRequested false, so onDestroy does not unbind.
            mBindRequested = bindService(intent, this, Context.BIND_AUTO_CREATE);

        } else {
            Toast.makeText(this, "Can not start chat", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    protected abstract int getLayoutId();

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {

        // The dialog stays up until the listener gets the first answer or offer.
        showProgressDialog(R.string.dialog_msg_connecting);
        // Bound to the service: cast the IBinder and get the chat client from the service instance
        SnaChatClientService.LocalBinder binder = (SnaChatClientService.LocalBinder) service;
        mClient = binder.getService().getChatClient();
        mClient.setListener(new SnaChatClientListener());
        // Connecting only when not connected lets an existing connection of the service's client
        // be reused.
        if (!mClient.isConnected()) {
            mClient.connect();
        }
        mBound = true;
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {
        mBound = false;
    }

    /**
     * Starts at construction, so the first expiry window counts from when the activity was
     * created.
     */
    private long mLastSuccessfulCheckTime = System.currentTimeMillis();
    private final long CONNECTION_EXPIRED_TIMEOUT = 60000;
    private final long CONNECTION_CHECK_PERIOD = 30000;
    /**
     * If every check fails, the checks at 30 s and 60 s after the last success find elapsed time
     * not above 60 s and reschedule; the check at 90 s closes the chat.
     */
    private Runnable mCheckConnectionRunnable = new Runnable() {
        @Override
        public void run() {

            if (getClient().checkConnection()) {
                mLastSuccessfulCheckTime = System.currentTimeMillis();
            }

            if (System.currentTimeMillis() - mLastSuccessfulCheckTime > CONNECTION_EXPIRED_TIMEOUT) {
                closeChat();
            } else {
                // Removing before posting keeps at most one pending check.
                mHandler.removeCallbacks(mCheckConnectionRunnable);
                mHandler.postDelayed(mCheckConnectionRunnable, CONNECTION_CHECK_PERIOD);
            }
        }
    };

    @Override
    protected void onStart() {
        Timber.v("!!!!!onStart: " + this);
        super.onStart();
        // onStart can run many times, so any pending check is removed before a new one is posted.
        mHandler.removeCallbacks(mCheckConnectionRunnable);
        mHandler.postDelayed(mCheckConnectionRunnable, CONNECTION_CHECK_PERIOD);

        // Both loops stop in onStop and start again on the next onStart.
        mHandler.postDelayed(mActiveBroadcastRunnable, ACTIVE_BROADCAST_PERIOD);
    }

    @Override
    protected void onStop() {
        Timber.v("!!!!!onStop: " + this);
        mHandler.removeCallbacks(mCheckConnectionRunnable);
        mHandler.removeCallbacks(mActiveBroadcastRunnable);
        super.onStop();
    }

    @Override
    public void onPause() {
        Timber.v("!!!!!onPause: " + this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        Timber.v("!!!!!onDestroy: " + this);
        if (mAudioManager != null) {
            // Restores the mode, mute state and music volume saved in onCreate.
            mAudioManager.setMode(mSavedAudioMode);
            mAudioManager.setMicrophoneMute(mSavedIsMicrophoneMute);
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mSavedVolume, 0);
        }

        if (mBindRequested) {
            // Unbinds only after a successful bind request, then clears both flags so it cannot
            // happen twice.
            unbindService(this);
            mBound = false;
            mBindRequested = false;
        }

        super.onDestroy();
    }

    @Override
    protected void onResume() {
        Timber.v("!!!!!onResume: " + this);
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        Timber.v("!!!!! onBackPressed");
        // Back ends the call instead of just leaving the screen.
        closeChat();
    }

    @Override
    protected void onUserLeaveHint() {
        Timber.v("!!!!! onUserLeaveHint");
        // Leaving the app through home or a similar action also ends the call.
        closeChat();
    }

    protected AbsSnaChatClient getClient() {
        return mClient;
    }

    protected void initViews() {

        // Used without a null check, so every subclass layout must contain btn_close.
        View buttonClose= this.findViewById(R.id.btn_close);
        buttonClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Timber.v("!!!!! buttonClose.onClick()");
                closeChat();
            }
        });
    }


    private final long ACTIVE_BROADCAST_PERIOD = 10000;
    private Runnable mActiveBroadcastRunnable = new Runnable() {
        @Override
        public void run() {
            sendBroadcast(new Intent("com.bratevik.chatlib.ACTION_CHAT_ACTIVE"));
            // Reposts itself, so the broadcast repeats every 10 s until onStop removes it.
            mHandler.postDelayed(mActiveBroadcastRunnable, ACTIVE_BROADCAST_PERIOD);
        }
    };

    /////////////////////////////////////////
    protected void closeChat() {
        Timber.v("!!!!! closeChat: " + this);

        // With a client, this only asks it to remove its connections and does not finish the
        // activity; in the listener, only onRemotePeerDisconnected finishes. Before the service
        // connects there is no client, so the activity finishes at once.
        if (getClient() != null) {
            getClient().removeConnections();
        } else {
            finish();
        }
    }

    protected abstract AbsChatClient getChatClient(String connectUrl, AbsChatClient.IChatClientListener listener);

    /**
     * Set up listeners for BratevikChat events.
     */

    class SnaChatClientListener implements AbsChatClient.IChatClientListener {

        @Override
        public void onRemotePeerDisconnected() {
            finish();
        }

        @Override
        public void onMessage(String message) {

            LayoutInflater inflater = getLayoutInflater();
            // Inflated with no root and used as a custom Toast view, centred vertically.
            View layout = inflater.inflate(R.layout.transient_notification, null);

            TextView text = (TextView) layout.findViewById(android.R.id.message);
            text.setText(message);

            Toast toast = new Toast(getApplicationContext());
            toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
            toast.setDuration(Toast.LENGTH_LONG);
            toast.setView(layout);
            toast.show();
        }

        @Override
        public void onReceiveAnswerOrOffer(boolean isInitiator) {
            // Ends the connecting state that was shown in onServiceConnected.
            hideProgressDialog();
        }

        @Override
        public void onGetPeers() {
            Timber.i("!!!!! AbsChatActivity onGetPeers");
            Intent intent = new Intent("com.bratevik.chatlib.ACTION_ON_CONNECTED_TO_ROOM");
            // Passes on the listener extra from the start intent; getStartIntent does not set it,
            // so it is null unless the starting intent adds it.
            intent.putExtra("com.bratevik.chatlib.EXTRA_LISTENER", getIntent().getStringExtra("com.bratevik.chatlib.EXTRA_LISTENER"));
            sendBroadcast(intent);
        }
    }

    /////////////// Progress Dialog ///////////////////
    protected void showProgressDialog(int messageId) {
        Timber.v("showProgressDialog");
        // Each call creates a new fragment under the same tag.
        mProgressDialog = ProgressDialogFragment.newInstance(messageId);
        mProgressDialog.show(getFragmentManager(), "progress_dialog");
    }

    protected void hideProgressDialog() {
        Timber.v("hideProgressDialog");
        // The dialog is dismissed only if the fragment is resumed; otherwise this call leaves it
        // as it is.
        if (mProgressDialog != null && mProgressDialog.isResumed()) {
            mProgressDialog.dismiss();
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        Timber.v("onCancel");
        closeChat();
    }
}
