package com.bratevik.chatlib;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;
import android.support.v4.view.ViewPager;

import com.bratevik.carecontrol.CareTestBase;
import com.bratevik.carecontrol.ui.LoginTest;
import com.bratevik.carecontrol.ui.MainActivity;
import com.bratevik.carecontrol.utils.Utils;
import com.bratevik.chatlib.webrtc.AbsChatClient;
import com.bratevik.chatlib.webrtc.AbsSnaChatClient;
import com.bratevik.chatlib.webrtc.SnaChatVideoClient;
import com.bratevik.chatlib.webrtc.SnaChatVoiceClient;
import com.bratevik.libcommon.utils.SnaIntentHelper;
import com.bratevik.stubs.server.SignallingStandIn;
import com.bratevik.testing.Host;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;
import org.webrtc.EglBase;
import org.webrtc.PeerConnection;

import java.net.BindException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The chat on the signalling stand-in at 127.0.0.1:443 (the code fixes wss://<host>/rtc), the host
 * binding the app's services as the system does, and a device with a front camera. The patient's
 * device is played by a second chat client of the app's own in the same room.
 */
@ConscryptMode(ConscryptMode.Mode.OFF)
public abstract class ChatTestBase extends CareTestBase {
    /** A room of this run's own, apart from those of other runs on this machine. */
    protected static final String ROOM = "device-" + System.nanoTime();
    protected SignallingStandIn signalling;
    protected final List<String> peerEvents = new ArrayList<>();

    @Before
    public void setUpChat() {
        System.setProperty("robolectric.bindRealServices", "true");
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 0;
        ShadowCamera.addCameraInfo(0, front);
    }

    @After
    public void tearDownChat() throws Exception {
        if (signalling != null) signalling.stop();
        System.clearProperty("robolectric.bindRealServices");
    }

    /** Starts the signalling stand-in, waiting while another run holds the port. */
    protected void startSignalling() throws Exception {
        long end = System.currentTimeMillis() + 60_000;
        while (true) {
            try {
                signalling = SignallingStandIn.start(443);
                return;
            } catch (BindException e) {
                if (System.currentTimeMillis() > end) throw e;
                Thread.sleep(500);
            }
        }
    }

    /** A chat URL as the care app builds it, for call type 2 (voice) or 6 (video). */
    protected static String chatUrl(int callType) {
        return chatUrl("127.0.0.1", callType);
    }

    protected static String chatUrl(String host, int callType) {
        return "https://" + host + "/chat/index.html#" + ROOM + "/" + callType;
    }

    /** Opens the chat screen as the care app does (SnaIntentHelper.openChatActivity) and returns it. */
    protected <T extends Activity> ActivityController<T> openChat(Class<T> type, String url) {
        SnaIntentHelper.openChatActivity(app, url, type.getSimpleName().startsWith("Video"), "listener-1");
        return Robolectric.buildActivity(type, shadowOf(app).getNextStartedActivity()).setup();
    }

    /** The patient's device: joins the room and offers to everyone there. */
    protected AbsSnaChatClient patientDevice(boolean video) {
        return patientDevice(video, chatUrl(video ? 6 : 2));
    }

    /** The patient's device in the room of that chat URL. */
    protected AbsSnaChatClient patientDevice(boolean video, String url) {
        AbsChatClient.IChatClientListener listener = new AbsChatClient.IChatClientListener() {
            @Override
            public void onReceiveAnswerOrOffer(boolean isAnswer) {
                peerEvents.add(isAnswer ? "answer" : "offer");
            }

            @Override
            public void onGetPeers() {
                peerEvents.add("peers");
            }

            @Override
            public void onRemotePeerDisconnected() {
                peerEvents.add("hang-up");
            }

            @Override
            public void onMessage(String message) {
                peerEvents.add(message);
            }
        };
        AbsSnaChatClient peer = video ? new SnaChatVideoClient(app, url, listener) : new SnaChatVoiceClient(app, url, listener);
        if (video) ((SnaChatVideoClient) peer).setRenderers(EglBase.create(), null, null);
        peer.startChat();
        peer.connect();
        return peer;
    }

    /** The carer signed in through the login form, on the main screen with the seed's patients. */
    protected MainActivity openPatientPage() throws Exception {
        startServer();
        bindServices();
        LoginTest.logIn();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager pager = (ViewPager) main.findViewById(com.bratevik.carecontrol.R.id.view_pager);
        Host.await(() -> pager.getAdapter() != null && pager.getAdapter().getCount() > 0);
        while (shadowOf(app).getNextStartedActivity() != null) ;
        return main;
    }

    /** The chat room the care app asked the care server for, for the patient on the first page. */
    protected void assertChatRoomRequested(String type) {
        Host.await(() -> !server.chatRooms().isEmpty());
        assertEquals("patient-token-1", server.chatRooms().get(0).get("patientToken").getAsString());
        assertEquals(type, server.chatRooms().get(0).get("type").getAsString());
        assertEquals(Utils.getUserDeviceId(), server.chatRooms().get(0).get("roomId").getAsString());
    }

    /**
     * Waits until each client's peer connections hold the other side's ICE candidates, one per
     * m-line of its description, which each side sends after its offer or answer: a hang-up then
     * follows the whole exchange, as the protocol has it.
     */
    protected static void awaitCandidates(AbsSnaChatClient... clients) {
        for (AbsSnaChatClient client : clients) {
            Map<String, PeerConnection> connections = field(client, "mPeerConnections");
            Host.await(() -> !connections.isEmpty() && connections.values().stream().allMatch(pc -> pc.getRemoteDescription() != null
                    && ((List<?>) field(pc, "remoteCandidates")).size() == pc.getRemoteDescription().description.split("\r\nm=").length - 1));
        }
    }

    /** The chat client that a chat or call screen got from the chat client service. */
    protected static AbsSnaChatClient clientOf(Activity screen) {
        return ReflectionHelpers.getField(screen, "mClient");
    }

    protected static <T> T field(Object object, String name) {
        return ReflectionHelpers.getField(object, name);
    }
}
