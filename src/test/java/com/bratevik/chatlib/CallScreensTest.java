/*
 * Tests the chat library's incoming and outgoing call screens, the About screen and the chat
 * settings. Incoming-call tests build the call screen from an intent carrying a chat URL and a
 * caller JSON, sometimes with signalling started and a patient device connected. They then check
 * what the screen shows and rings, whether it finishes, and which chat activity it starts with
 * which URL. Timers are driven by advancing the main looper's clock with idleFor, and Host.await
 * waits on the signalling room's size or on peer events. Settings changes are checked by reading
 * the same key back through SnaPreferenceManager.
 */
package com.bratevik.chatlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bratevik.chatlib.ui.AboutActivity;
import com.bratevik.chatlib.ui.IncomingCallActivity;
import com.bratevik.chatlib.ui.OutgoingCallActivity;
import com.bratevik.chatlib.ui.SettingsActivity;
import com.bratevik.chatlib.ui.VideoChatActivity;
import com.bratevik.chatlib.ui.VoiceChatActivity;
import com.bratevik.chatlib.webrtc.AbsSnaChatClient;
import com.bratevik.libcommon.ui.widget.CopyrightsView;
import com.bratevik.libcommon.utils.preferences.SnaPreferenceManager;
import com.bratevik.testing.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.Map;

/** The incoming and outgoing call screens, the About screen and the chat settings. */
@RunWith(RobolectricTestRunner.class)
public class CallScreensTest extends ChatTestBase {
    /**
     * The call screens read the chat URL from this extra, and the started chat intents carry their
     * URL under the same key.
     */
    private static final String EXTRA_URL = "com.bratevik.chatlib.ui.IncomingCallActivity.EXTRA_URL";
    /**
     * The caller's first and last name are shown joined by a space in the name view, and the role
     * is shown separately.
     */
    private static final String CALLER = "{\"first_name\":\"Eva\",\"last_name\":\"Berg\",\"role\":\"Nurse\"}";

    /**
     * setup takes the screen to resumed; the controller is returned so tests can later pause, stop
     * or destroy it.
     */
    private ActivityController<IncomingCallActivity> incomingCall(String url) {
        Intent call = new Intent(app, IncomingCallActivity.class).putExtra(EXTRA_URL, url)
                .putExtra("com.bratevik.chatlib.ui.IncomingCallActivity.EXTRA_CALLER", CALLER);
        return Robolectric.buildActivity(IncomingCallActivity.class, call).setup();
    }

    private Intent nextStartedActivity() {
        // Reads the application's queue of started activities and returns null when nothing was
        // started, which the timeout check relies on.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void incomingCallShowsTheCallerRingsAndAcceptOpensItsChat() throws Exception {
        // Robolectric's media player accepts a data source only once media info for it is
        // registered, so the ringtone gets a 500 ms entry before the screen opens.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app,
                Uri.parse("android.resource://" + app.getPackageName() + "/" + R.raw.default_ringtone)),
                new ShadowMediaPlayer.MediaInfo(500, 0));
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        startSignalling();
        AbsSnaChatClient patient = patientDevice(false);
        // The patient device joins the room first, so the call screen's join makes the count 2.
        Host.await(() -> signalling.room(ROOM).size() == 1);
        IncomingCallActivity call = incomingCall(chatUrl(2)).get();

        assertEquals("Eva Berg", ((TextView) call.findViewById(R.id.name)).getText().toString());
        assertEquals("Nurse", ((TextView) call.findViewById(R.id.role)).getText().toString());
        // The player is read from the screen's private field through the base class's field
        // helper.
        assertTrue(((MediaPlayer) field(call, "mMediaPlayer")).isPlaying());
        Host.await(() -> signalling.room(ROOM).size() == 2);

        // Accepting starts the voice chat with a URL built from 3 rather than the incoming 2, and
        // finishes the call screen.
        call.findViewById(R.id.btnAcceptOne).performClick();
        Intent chat = nextStartedActivity();
        assertEquals(VoiceChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(chatUrl(3), chat.getStringExtra(EXTRA_URL));
        assertTrue(call.isFinishing());

        // the chat goes on with the call's own connection, through to the patient's answer
        Activity voiceChat = Robolectric.buildActivity(VoiceChatActivity.class, chat).setup().get();
        Host.await(() -> peerEvents.contains("offer"));
        // The wait ends when the chat's progress dialog is removed.
        Host.await(() -> voiceChat.getFragmentManager().findFragmentByTag("progress_dialog") == null);
        patient.disconnect();
    }

    @Test
    public void rejectAndRemoteHangUpCloseTheIncomingCall() throws Exception {
        // This part needs no signalling: rejecting finishes the screen at once, and the screen is
        // destroyed before signalling starts.
        ActivityController<IncomingCallActivity> rejected = incomingCall(chatUrl("127.0.0.2", 6));
        rejected.get().findViewById(R.id.btnReject).performClick();
        assertTrue(rejected.get().isFinishing());
        rejected.pause().stop().destroy();

        startSignalling();
        AbsSnaChatClient patient = patientDevice(true);
        Host.await(() -> signalling.room(ROOM).size() == 1);
        IncomingCallActivity call = incomingCall(chatUrl(6)).get();
        Host.await(() -> ((Map<?, ?>) field(patient, "mPeerConnections")).size() == 1); // the patient saw the call join
        assertFalse(call.isFinishing());
        patient.disconnect();
        // The patient leaving ends the call on the incoming screen.
        Host.await(call::isFinishing);
    }

    @Test
    public void autoAnswerAndCallTimeoutActAsSet() {
        // commit writes synchronously, so the screen reads auto-answer after 5 seconds and a call
        // timeout of 1.
        app.getSharedPreferences("preferences_name", Context.MODE_PRIVATE).edit()
                .putBoolean(app.getString(R.string.pref_voice_call_autoanswer_key), true)
                .putInt(app.getString(R.string.pref_voice_call_autoanswer_timeout_key), 5)
                .putInt(app.getString(R.string.pref_call_timeout_key), 1)
                .commit();
        ActivityController<IncomingCallActivity> voiceCall = incomingCall(chatUrl("127.0.0.2", 2));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        // At 4 seconds the auto-answer has not fired; one more second reaches the 5 set above.
        assertFalse(voiceCall.get().isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(voiceCall.get().isFinishing());
        Intent chat = nextStartedActivity();
        assertEquals(VoiceChatActivity.class.getName(), chat.getComponent().getClassName());
        // Auto-answer starts the same voice chat with URL type 3 that the accept button does.
        assertEquals(chatUrl("127.0.0.2", 3), chat.getStringExtra(EXTRA_URL));
        voiceCall.pause().stop().destroy();

        IncomingCallActivity videoCall = incomingCall(chatUrl("127.0.0.2", 6)).get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertFalse(videoCall.isFinishing()); // no automatic answer of video calls
        // With the call timeout at 1, the screen stays open through 59 seconds and closes at 60.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(videoCall.isFinishing());
        // Closing by timeout starts no chat.
        assertNull(nextStartedActivity());
    }

    @Test
    public void leavingTheIncomingCallShowsItsNotificationWhichReopensIt() {
        ActivityController<IncomingCallActivity> call = incomingCall(chatUrl("127.0.0.2", 6));
        // Pausing and stopping an unanswered call, without finishing it, posts the notification.
        call.pause().stop();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);

        Intent reopen = shadowOf(notification.contentIntent).getSavedIntent();
        ActivityController<IncomingCallActivity> reopened = Robolectric.buildActivity(IncomingCallActivity.class, reopen).setup();
        assertEquals("Eva Berg", ((TextView) reopened.get().findViewById(R.id.name)).getText().toString());
        // The reopened screen's URL is built from 7, not the 6 it was first given.
        assertEquals(chatUrl("127.0.0.2", 7), reopen.getStringExtra(EXTRA_URL));

        reopened.pause().stop();
        // The notification's first action is used as reject; a screen built from its intent
        // finishes during create.
        Intent reject = shadowOf(shadowOf(notifications).getAllNotifications().get(0).actions[0].actionIntent).getSavedIntent();
        // finishing in onCreate, it goes on to onDestroy, as on a device
        Activity rejected = Robolectric.buildActivity(IncomingCallActivity.class, reject).create().get();
        assertTrue(rejected.isFinishing());
        // Rejecting also cancels the notification.
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    @Test
    public void outgoingCallOpensTheChatOfTheChosenType() throws Exception {
        // One start intent is reused to build all three outgoing screens.
        Intent start = new Intent(app, OutgoingCallActivity.class).putExtra(EXTRA_URL, chatUrl(6));
        int[] buttons = {R.id.btnAcceptOne, R.id.btnAcceptTwo, R.id.btnAcceptThree};
        Class<?>[] chats = {VideoChatActivity.class, VoiceChatActivity.class, VideoChatActivity.class};
        // Buttons, chat classes and URL types are parallel arrays indexed by i, so they must stay
        // in the same order.
        int[] types = {7, 3, 1};
        Intent chat = null;
        for (int i = 0; i < 3; i++) {
            Activity outgoing = Robolectric.buildActivity(OutgoingCallActivity.class, start).setup().get();
            // The outgoing screen hides its reject button.
            assertEquals(View.GONE, outgoing.findViewById(R.id.btnReject).getVisibility());
            outgoing.findViewById(buttons[i]).performClick();
            chat = nextStartedActivity();
            assertEquals(chats[i].getName(), chat.getComponent().getClassName());
            assertEquals(chatUrl(types[i]), chat.getStringExtra(EXTRA_URL));
        }
        startSignalling();  // the chat of type 1 gets its client and joins its room
        // Only the last chat, started by the third button, is built.
        Robolectric.buildActivity(VideoChatActivity.class, chat).setup();
        Host.await(() -> signalling.room(ROOM).size() == 1);
    }

    @Test
    public void aboutMenuOpensTheChatSettingsWhoseChangesTheClientsRead() {
        AboutActivity about = Robolectric.setupActivity(AboutActivity.class);
        assertTrue(((ViewGroup) about.findViewById(android.R.id.content)).getChildAt(0) instanceof CopyrightsView);
        shadowOf(about).clickMenuItem(R.id.action_settings);
        Intent settingsIntent = nextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settingsIntent.getComponent().getClassName());

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, settingsIntent).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        String key = app.getString(R.string.pref_voice_call_autoanswer_key);
        SnaPreferenceManager.BooleanPreference autoAnswer = SnaPreferenceManager.getPreference(key);
        // The value starts false, as no earlier step in this test sets it.
        assertFalse(autoAnswer.getValue(app));
        ((CheckBoxPreference) fragment.findPreference(key)).setChecked(true);
        // The checkbox writes to the same preferences that the manager reads, so the change shows
        // at once.
        assertTrue(autoAnswer.getValue(app));
    }
}
