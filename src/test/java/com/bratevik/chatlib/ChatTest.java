package com.bratevik.chatlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.bratevik.chatlib.ui.VideoChatActivity;
import com.bratevik.chatlib.ui.VoiceChatActivity;
import com.bratevik.chatlib.webrtc.AbsSnaChatClient;
import com.bratevik.testing.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoRenderer;

import java.util.List;
import java.util.Map;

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
        SurfaceViewRenderer local = chat.findViewById(com.bratevik.chatlib.R.id.local_video_view);
        SurfaceViewRenderer remote = chat.findViewById(com.bratevik.chatlib.R.id.remote_video_view);
        MediaStream localStream = field(clientOf(chat), "mMediaStream");
        assertSame(local, rendererOf(localStream));
        List<MediaStream> remoteStreams = field(pc, "remoteStreams");
        assertSame(remote, rendererOf(remoteStreams.get(0)));
        assertTrue((Boolean) field(local, "mirror"));

        patient.disconnect();
        Host.await(chat::isFinishing);
    }

    private static Object rendererOf(MediaStream stream) {
        List<VideoRenderer> renderers = field(stream.videoTracks.get(0), "renderers");
        return field(renderers.get(0), "callbacks");
    }
}
