/*
 * Sets up a two-pane video chat screen on top of the shared chat activity. initViews finds the two
 * SurfaceViewRenderer views, initialises both on one EglBase context and lays them out. Once the
 * chat service connects, the renderers and that context go to a SnaChatVideoClient before the chat
 * starts. The client is paused in onPause unless the activity is finishing, and resumed in
 * onResume.
 */
package com.bratevik.chatlib.ui;

import android.content.ComponentName;
import android.os.IBinder;

import com.bratevik.chatlib.R;
import com.bratevik.chatlib.webrtc.AbsChatClient;
import com.bratevik.chatlib.webrtc.PercentFrameLayout;
import com.bratevik.chatlib.webrtc.SnaChatVideoClient;
import com.bratevik.libcommon.utils.preferences.SnaPreferenceManager;

import org.webrtc.EglBase;
import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;

abstract class AbsVideoChatActivity extends AbsChatActivity {
    /**
     * Local preview box: it starts at 75 and spans 25 across, ending at 100, the right edge of the
     * remote box, and sits 5 down with a height of 25.
     */
    private static final int LOCAL_X = 75;
    private static final int LOCAL_Y = 5;
    private static final int LOCAL_WIDTH = 25;
    private static final int LOCAL_HEIGHT = 25;

    /**
     * The remote box covers the whole 0 to 100 range in both directions.
     */
    private static final int REMOTE_X = 0;
    private static final int REMOTE_Y = 0;
    private static final int REMOTE_WIDTH = 100;
    private static final int REMOTE_HEIGHT = 100;

    private SurfaceViewRenderer localRender;
    private SurfaceViewRenderer remoteRender;
    private PercentFrameLayout localRenderLayout;
    private PercentFrameLayout remoteRenderLayout;
    private EglBase rootEglBase;

    @Override
    protected AbsChatClient getChatClient(String url, AbsChatClient.IChatClientListener listener) {
        return new SnaChatVideoClient(this, url,
                new SnaChatClientListener());
    }

    @Override
    protected SnaChatVideoClient getClient() {
        return (SnaChatVideoClient) super.getClient();
    }

    @Override
    public void onPause() {
        // Pause client
        super.onPause();
        if (!isFinishing()) {
            getClient().pause();
        }
    }

    @Override
    protected void onDestroy() {
        localRender = null;
        remoteRender = null;
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        // Resume client
        super.onResume();
        SnaChatVideoClient client = getClient();
        if (client != null) {
            client.resume();
        }
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        super.onServiceConnected(componentName, iBinder);
        SnaChatVideoClient client = getClient();
        // The renderers and the EGL context come from initViews, so that must have run before the
        // service connects; they are handed to the client before startChat and resume.
        client.setRenderers(rootEglBase, localRender, remoteRender);
        client.startChat();
        client.resume();
    }

    @Override
    protected void initViews() {
        super.initViews();
        // Video call
        localRender = findViewById(R.id.local_video_view);
        remoteRender = findViewById(R.id.remote_video_view);
        localRenderLayout = findViewById(R.id.local_video_layout);
        remoteRenderLayout = findViewById(R.id.remote_video_layout);

        // Create video renderers.
        rootEglBase = EglBase.create();
        // Both renderers are initialised on the same EGL context created just above.
        localRender.init(rootEglBase.getEglBaseContext(), null);
        remoteRender.init(rootEglBase.getEglBaseContext(), null);

        // Places the local surface above the remote one, which fills the same area.
        localRender.setZOrderMediaOverlay(true);
        remoteRenderLayout.setPosition(REMOTE_X, REMOTE_Y, REMOTE_WIDTH, REMOTE_HEIGHT);
        // A true preference crops the remote video to fill its box; false fits the whole frame,
        // which can leave bars.
        String value = getString(R.string.pref_webrtc_v_remote_scale_key);
        SnaPreferenceManager.BooleanPreference valueFill =
                SnaPreferenceManager.getPreference(value);
        boolean isValueFill = valueFill.getValue(this);
        RendererCommon.ScalingType type = isValueFill ?
                RendererCommon.ScalingType.SCALE_ASPECT_FILL :
                RendererCommon.ScalingType.SCALE_ASPECT_FIT;
        remoteRender.setScalingType(type);
        remoteRender.setMirror(false);
        localRenderLayout.setPosition(LOCAL_X, LOCAL_Y, LOCAL_WIDTH, LOCAL_HEIGHT);
        localRender.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
        // Only the local preview is mirrored; the remote video is shown as received.
        localRender.setMirror(true);

        localRender.requestLayout();
        remoteRender.requestLayout();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_video_chat;
    }
}
