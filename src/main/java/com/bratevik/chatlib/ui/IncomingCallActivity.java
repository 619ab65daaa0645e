/*
 * Shows an incoming call over the lock screen and rings until the user answers or rejects, or a
 * timer fires. It binds to SnaChatClientService so the client connects while ringing. onCreate
 * reads the URL and caller from the intent, wires the buttons and schedules an auto-reject timer.
 * For call type 2 with auto-answer on, it also schedules an auto-answer timer, and onDestroy
 * removes both. The service is bound and the ringtone played in onStart, and both are undone in
 * onStop. Leaving the screen without finishing posts an incoming-call notification.
 */
package com.bratevik.chatlib.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.bratevik.chatlib.R;
import com.bratevik.chatlib.io.models.Caller;
import com.bratevik.chatlib.util.ChatNotificationManager;
import com.bratevik.chatlib.webrtc.AbsChatClient;
import com.bratevik.chatlib.webrtc.AbsSnaChatClient;
import com.bratevik.chatlib.webrtc.SnaChatClientService;
import com.bratevik.libcommon.utils.preferences.SnaPreferenceManager;

import timber.log.Timber;

public class IncomingCallActivity extends AbsCallActivity implements ServiceConnection {
    private static final int STREAM_TYPE = AudioManager.STREAM_MUSIC;
    public static final String ACTION_REJECT = IncomingCallActivity.class.getName() + ".ACTION_REJECT";

    private Caller mCaller;
    private Handler mHandler;
    private Runnable mTimerRunnable;
    private Runnable mVoiceCallTimerRunnable;
    private MediaPlayer mMediaPlayer;
    protected AbsSnaChatClient mClient;
    private boolean mBound;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Check params
        mHandler = new Handler();
        if (getIntent() != null) {
            // Started with ACTION_REJECT, the screen only clears the notification and closes;
            // finishing inside onCreate skips onStart, so no ringing or binding happens.
            if (ACTION_REJECT.equals(getIntent().getAction())) {
                ChatNotificationManager.cancelNotification(this);
                finish();
            } else {
                mUrl = getIntent().getStringExtra("com.bratevik.chatlib.ui.IncomingCallActivity.EXTRA_URL");
                String callerJsonString = getIntent()
                        .getStringExtra("com.bratevik.chatlib.ui.IncomingCallActivity.EXTRA_CALLER");
                Timber.v("[onCreate] URL=" + mUrl);
                Timber.v("[onCreate] Caller=" + callerJsonString);
                try {
                    // A malformed caller leaves mCaller null; the call still proceeds and bindData
                    // then shows nothing.
                    mCaller = new Gson().fromJson(callerJsonString, Caller.class);
                } catch (JsonSyntaxException e) {
                    Timber.e("Can not parse caller " + callerJsonString + ": " + e.getMessage());
                }
                if (TextUtils.isEmpty(mUrl)) {
                    Timber.e("Unable start. Empty chat url!");
                    finish();
                } else {
                    initViews();
                    bindData();
                    mTimerRunnable = new TimerRunnable();
                    // The timeout preference is in minutes: a value of 2 gives 2 * 60000 = 120000
                    // ms before the call is rejected.
                    mHandler.postDelayed(mTimerRunnable, getCallTimeOut());
                    // Call type 2 together with the auto-answer preference schedules an automatic
                    // accept as type 2 after the voice timeout.
                    if (getCallType(mUrl) == 2 && isVoiceCallAutoAnswer()) {
                        mVoiceCallTimerRunnable = new VoiceCallTimerRunnable();
                        mHandler.postDelayed(mVoiceCallTimerRunnable, getVoiceCallTimeOut());
                    }
                }
            }
        } else {
            Timber.e("Unable start. Empty intent!");
            finish();
        }
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        SnaChatClientService.LocalBinder binder = (SnaChatClientService.LocalBinder) iBinder;
        // The client comes from the bound service; this screen sets a listener that toasts
        // messages and rejects when the remote peer drops, then connects it.
        mClient = binder.getService().getChatClient();
        mClient.setListener(new SnaChatClientListener());
        mClient.connect();
        mBound = true;
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        // The binding stays registered until unbindService, so mBound is left set here.
    }

    @Override
    protected void onStart() {
        super.onStart();
        Intent intent = new Intent(this, SnaChatClientService.class);
        intent.putExtra("com.bratevik.chat.Url", mUrl);
        // The service receives the URL and the call type derived from it.
        intent.putExtra("com.bratevik.chat.ChatMode", getCallType(mUrl));
        // mBound takes bindService's result, so onStop unbinds only when the bind request was
        // accepted.
        mBound = bindService(intent, this, Context.BIND_AUTO_CREATE);
        // Ringing runs between onStart and onStop, so it stops whenever the screen is no longer
        // visible.
        playRingtone();
    }

    @Override
    protected void onStop() {
        stopRingtone();
        super.onStop();
        if (mBound) {
            unbindService(this);
            mBound = false;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Timber.v("[onPause] Finishing=" + isFinishing());
        // Pausing without finishing, for example when another app comes forward, posts a
        // notification carrying the caller and a type 4 URL; finishing paths such as reject skip
        // it.
        if (!isFinishing()) {
            String url = buildValidUrl(4);
            ChatNotificationManager.showIncomingCallNotification(this, mCaller, url);
        }
    }

    @Override
    protected void onDestroy() {
        Timber.v("[onDestroy]");
        // Stops a pending auto-reject and auto-answer so neither fires after the activity is gone;
        // the auto-answer runnable may never have been created.
        mHandler.removeCallbacks(mTimerRunnable);
        mHandler.removeCallbacks(mVoiceCallTimerRunnable);
        super.onDestroy();
    }

    @Override
    public void onAttachedToWindow() {
        allowTurnOnBlockedScreen();
        super.onAttachedToWindow();
    }

    @Override
    protected void onRejectClicked() {
        // Clearing the notification covers the one onPause may have posted; the user, the
        // auto-reject timer and a remote disconnect all end here.
        ChatNotificationManager.cancelNotification(this);
        finish();
    }

    /**
     * Lets the call screen appear over the keyguard, turn the display on and keep it on; it is
     * applied from onAttachedToWindow before the superclass call.
     */
    private void allowTurnOnBlockedScreen() {
        // Show even when the device is locked
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        // Dismiss Keyguard
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        // Keep the screen on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Turn the screen on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    }

    private void bindData() {
        // The caller is null when parsing failed or produced nothing; the views then keep their
        // defaults.
        if (mCaller == null) {
            return;
        }
        setName(mCaller.getFullName());
        setRole(mCaller.role);
        setAvatar(mCaller.avatar);
    }

    private void initViews() {
        int callType = getCallType(mUrl);
        // Only the first accept button is used, and it accepts with the type read from the URL.
        mButtonAcceptOne.setOnClickListener(new OnCallListener(callType));
        mButtonAcceptOne.setVisibility(View.VISIBLE);
        mButtonAcceptOne.setText(R.string.accept);
        mButtonReject.setOnClickListener(new OnRejectListener());
    }

    private void playRingtone() {
        try {
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            int volume = audioManager.getStreamVolume(STREAM_TYPE);
            // A muted music stream skips the ringtone and leaves mMediaPlayer null, which
            // stopRingtone handles.
            if (volume != 0) {
                Uri soundUri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.default_ringtone);
                mMediaPlayer = new MediaPlayer();
                mMediaPlayer.setDataSource(this, soundUri);
                mMediaPlayer.setAudioStreamType(STREAM_TYPE);
                // The tone loops until stopRingtone; any failure during setup is only printed,
                // leaving the call silent.
                mMediaPlayer.setLooping(true);
                mMediaPlayer.prepare();
                mMediaPlayer.start();
            } else {
                Timber.i("[playRingtone] Skip. Volume is 0");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void stopRingtone() {
        Timber.v("[stopRingtone]");
        if (mMediaPlayer != null) {
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.stop();
            }
            // Reset and release free the player, and clearing the field makes a second call do
            // nothing.
            mMediaPlayer.reset();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    private long getCallTimeOut() {
        final long COEFFICIENT = 1000L * 60;
        String callTimeOutKey = getString(R.string.pref_call_timeout_key);
        SnaPreferenceManager.IntegerPreference callTimeOutValue =
                SnaPreferenceManager.getPreference(callTimeOutKey);
        return callTimeOutValue.getValue(this) * COEFFICIENT;
    }

    private boolean isVoiceCallAutoAnswer() {
        String value = getString(R.string.pref_voice_call_autoanswer_key);
        SnaPreferenceManager.BooleanPreference valuePreference = SnaPreferenceManager.getPreference(value);
        return valuePreference.getValue(this);
    }

    private long getVoiceCallTimeOut() {
        // Seconds to milliseconds: a value of 5 gives 5000 ms before auto-answer.
        final long COEFFICIENT = 1000L * 1;
        String callTimeOutKey = getString(R.string.pref_voice_call_autoanswer_timeout_key);
        SnaPreferenceManager.IntegerPreference callTimeOutValue =
                SnaPreferenceManager.getPreference(callTimeOutKey);
        return callTimeOutValue.getValue(this) * COEFFICIENT;
    }

    /**
     * Offer/answer and peer callbacks are ignored while ringing; server messages become long
     * toasts and a remote hang-up is treated as a reject.
     */
    private class SnaChatClientListener implements AbsChatClient.IChatClientListener {
        @Override
        public void onReceiveAnswerOrOffer(boolean isValid) {
        }

        @Override
        public void onGetPeers() {
        }

        @Override
        public void onMessage(String message) {
            Toast.makeText(IncomingCallActivity.this, message, Toast.LENGTH_LONG).show();
        }

        @Override
        public void onRemotePeerDisconnected() {
            onRejectClicked();
        }
    }

    /**
     * Posted for the call timeout; when it fires, the call is rejected as if the user had pressed
     * reject.
     */
    private class TimerRunnable implements Runnable {
        @Override
        public void run() {
            onRejectClicked();
        }
    }

    /**
     * Accepts as call type 2 once the voice timeout elapses.
     */
    private class VoiceCallTimerRunnable implements Runnable {
        @Override
        public void run() {
            onCallClicked(2);
        }
    }
}
