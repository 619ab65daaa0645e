package com.bratevik.chatlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.bratevik.chatlib.ui.VideoChatActivity;
import com.bratevik.chatlib.ui.VoiceChatActivity;
import com.bratevik.chatlib.webrtc.AbsSnaChatClient;
import com.bratevik.chatlib.webrtc.SnaChatVoiceClient;
import com.bratevik.testing.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoRenderer;

import java.util.List;
import java.util.Map;

/** The chat screens as the care app opens them, with the patient's device in the same room. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest extends ChatTestBase {

    @Test
    public void videoChatAnswersThePatientsOfferAndShowsBothVideos() throws Exception {
        startSignalling();
        Activity chat = openChat(VideoChatActivity.class, chatUrl(6)).get();
        Host.await(() -> signalling.room(ROOM).size() == 1);
        assertTrue(chat.getFragmentManager().findFragmentByTag("progress_dialog").isAdded());

        AbsSnaChatClient patient = patientDevice(true);
        Host.await(() -> peerEvents.contains("answer"));
        Host.await(() -> chat.getFragmentManager().findFragmentByTag("progress_dialog") == null);

        Map<String, PeerConnection> connections = field(clientOf(chat), "mPeerConnections");
        PeerConnection pc = connections.values().iterator().next();
        Host.await(() -> pc.iceConnectionState() == PeerConnection.IceConnectionState.CONNECTED);
        idle(); // the remote stream, announced before ICE connects, reaches its renderer
        SurfaceViewRenderer local = chat.findViewById(R.id.local_video_view);
        SurfaceViewRenderer remote = chat.findViewById(R.id.remote_video_view);
        assertSame(local, rendererOf(field(clientOf(chat), "mMediaStream")));
        List<MediaStream> remoteStreams = field(pc, "remoteStreams");
        assertSame(remote, rendererOf(remoteStreams.get(0)));
        assertTrue((Boolean) field(local, "mirror"));

        patient.disconnect();
        Host.await(chat::isFinishing);
    }

    @Test
    public void voiceChatConnectsWithThePatientAndTheCloseButtonEndsIt() throws Exception {
        startSignalling();
        AbsSnaChatClient patient = patientDevice(false);
        Activity chat = openChat(VoiceChatActivity.class, chatUrl(2)).get();
        Host.await(() -> peerEvents.contains("offer"));
        Host.await(() -> chat.getFragmentManager().findFragmentByTag("progress_dialog") == null);
        assertTrue(clientOf(chat) instanceof SnaChatVoiceClient);

        chat.findViewById(R.id.btn_close).performClick();
        Host.await(chat::isFinishing);
        patient.disconnect();
    }

    @Test
    public void unreachableSignallingServerIsReported() {
        Activity chat = openChat(VoiceChatActivity.class, chatUrl("127.0.0.2", 2)).get();
        Host.await(() -> ShadowToast.getLatestToast() != null);
        TextView message = ShadowToast.getLatestToast().getView().findViewById(android.R.id.message);
        assertEquals("Can not connect signaling server", message.getText().toString());
        assertTrue(!chat.isFinishing());
    }

    private static Object rendererOf(MediaStream stream) {
        List<VideoRenderer> renderers = field(stream.videoTracks.get(0), "renderers");
        return field(renderers.get(0), "callbacks");
    }
}
