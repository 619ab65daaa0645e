package com.bratevik.chatlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.bratevik.carecontrol.ui.MainActivity;
import com.bratevik.carecontrol.utils.Utils;
import com.bratevik.chatlib.ui.VideoChatActivity;
import com.bratevik.chatlib.ui.VoiceChatActivity;
import com.bratevik.chatlib.webrtc.AbsSnaChatClient;
import com.bratevik.chatlib.webrtc.SnaChatVoiceClient;
import com.bratevik.testing.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoRenderer;

import java.util.List;
import java.util.Map;

/** The chat screens as the patient page's buttons open them, with the patient's device in the same room. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest extends ChatTestBase {
    /**
     * The extra key under which the patient page puts the chat URL into the intent it starts.
     */
    private static final String EXTRA_URL = "com.bratevik.chatlib.ui.IncomingCallActivity.EXTRA_URL";

    @Test
    public void videoButtonOfThePatientPageOpensAVideoChatWithThePatientsDevice() throws Exception {
        startSignalling();
        MainActivity main = openPatientPage();
        main.findViewById(com.bratevik.carecontrol.R.id.btn_chat_video).performClick();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(VideoChatActivity.class.getName(), started.getComponent().getClassName());
        String url = started.getStringExtra(EXTRA_URL);
        // The room is the user's device id, and call type 6 marks video.
        assertEquals("https://" + server.getHost() + "/chat/index.html#" + Utils.getUserDeviceId() + "/6", url);

        Activity chat = Robolectric.buildActivity(VideoChatActivity.class, started).setup().get();
        // Before the patient joins, the room holds only the carer's screen, and the progress
        // dialog is showing.
        Host.await(() -> signalling.room(Utils.getUserDeviceId()).size() == 1);
        assertTrue(chat.getFragmentManager().findFragmentByTag("progress_dialog").isAdded());
        assertChatRoomRequested("video");

        // The patient joins with the very URL the screen got, so both are in one room; its
        // listener records "answer" once the screen answers its offer.
        AbsSnaChatClient patient = patientDevice(true, url);
        Host.await(() -> peerEvents.contains("answer"));
        Host.await(() -> chat.getFragmentManager().findFragmentByTag("progress_dialog") == null);
        // There is one patient, so the map of peer connections has one entry, and its first value
        // is the connection to that patient.
        Map<String, PeerConnection> connections = field(clientOf(chat), "mPeerConnections");
        PeerConnection pc = connections.values().iterator().next();
        Host.await(() -> pc.iceConnectionState() == PeerConnection.IceConnectionState.CONNECTED);
        idle(); // the remote stream, announced before ICE connects, reaches its renderer
        SurfaceViewRenderer local = chat.findViewById(R.id.local_video_view);
        assertSame(local, rendererOf(field(clientOf(chat), "mMediaStream")));
        // The local preview must be mirrored.
        assertTrue((Boolean) field(local, "mirror"));
        List<MediaStream> remoteStreams = field(pc, "remoteStreams");
        assertSame(chat.findViewById(R.id.remote_video_view), rendererOf(remoteStreams.get(0)));

        // Waiting for both sides' candidates first means the close comes after the whole ICE
        // exchange.
        awaitCandidates(clientOf(chat), patient);
        chat.findViewById(R.id.btn_close).performClick();
        Host.await(chat::isFinishing);
        // Disconnecting the patient's client leaves the room empty for later tests.
        patient.disconnect();
    }

    @Test
    public void voiceChatFromCallToSnaEndsWhenThePatientHangsUp() throws Exception {
        startSignalling();
        MainActivity main = openPatientPage();
        main.findViewById(com.bratevik.carecontrol.R.id.btn_chat_audio).performClick();
        // The audio button opens a list of choices instead of starting a chat at once; item 0 must
        // read "Call to SNA".
        ListView choices = (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        assertEquals("Call to SNA", ((TextView) choices.getAdapter().getView(0, null, choices)).getText().toString());
        choices.performItemClick(null, 0, 0);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(VoiceChatActivity.class.getName(), started.getComponent().getClassName());
        String url = started.getStringExtra(EXTRA_URL);
        // Call type 2 marks voice.
        assertTrue(url.endsWith("#" + Utils.getUserDeviceId() + "/2"));

        Activity chat = Robolectric.buildActivity(VoiceChatActivity.class, started).setup().get();
        assertChatRoomRequested("audio");
        AbsSnaChatClient patient = patientDevice(false, url);
        Host.await(() -> peerEvents.contains("answer"));
        Host.await(() -> chat.getFragmentManager().findFragmentByTag("progress_dialog") == null);
        assertTrue(clientOf(chat) instanceof SnaChatVoiceClient);

        awaitCandidates(clientOf(chat), patient);
        // This time the patient hangs up, and the carer's screen must finish in response.
        patient.disconnect();
        Host.await(chat::isFinishing);
    }

    @Test
    public void unreachableSignallingServerIsReported() {
        Activity chat = openChat(VoiceChatActivity.class, chatUrl("127.0.0.2", 2)).get();
        Host.await(() -> ShadowToast.getLatestToast() != null);
        TextView message = ShadowToast.getLatestToast().getView().findViewById(android.R.id.message);
        assertEquals("Can not connect signaling server", message.getText().toString());
        // The failure is only reported by the toast; the screen stays open.
        assertTrue(!chat.isFinishing());
    }

    /**
     * Follows the stream's first video track to its first VideoRenderer and returns that
     * renderer's callbacks object, which callers compare by identity with the screen's views.
     */
    private static Object rendererOf(MediaStream stream) {
        List<VideoRenderer> renderers = field(stream.videoTracks.get(0), "renderers");
        return field(renderers.get(0), "callbacks");
    }
}
