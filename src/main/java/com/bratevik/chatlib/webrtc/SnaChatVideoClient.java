/*
 * Video flavour of AbsSnaChatClient. Its SDP constraints ask to receive audio and video, it turns
 * on a WebRTC field trial before the factory is built, and it sets hardware video acceleration
 * from the EglBase before each peer connection. The local stream holds one camera video track,
 * previewed in the local renderer, and one audio track. The first video track of a remote stream
 * is drawn in the remote renderer. setRenderers must supply the EglBase and both renderers before
 * peer connections or the local stream are created, since those steps use them. Stream callbacks
 * and teardown are posted to mHandler.
 */
package com.bratevik.chatlib.webrtc;

import android.content.Context;
import android.widget.Toast;

import com.bratevik.chatlib.R;
import com.bratevik.libcommon.utils.preferences.SnaPreferenceManager;

import java.util.Map;

import org.webrtc.EglBase;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoCapturerAndroid;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

import timber.log.Timber;

public class SnaChatVideoClient extends AbsSnaChatClient {
    /**
     * Field-trial string handed to PeerConnectionFactory.initializeFieldTrials.
     */
    private static final String FIELD_TRIAL_AUTOMATIC_RESIZE = "WebRTC-MediaCodecVideoEncoder-AutomaticResize/Enabled/";

    private EglBase mEglBase;
    private SurfaceViewRenderer mLocalRenderer;
    private SurfaceViewRenderer mRemoteRenderer;
    private VideoSource mVideoSource;
    /**
     * Set only by pause, so resume restarts a source that pause stopped and does nothing
     * otherwise.
     */
    private boolean mVideoSourceStopped;

    //=============================================================================================
    // CONSTRUCTOR
    //=============================================================================================
    public SnaChatVideoClient(Context context, String url, AbsChatClient.IChatClientListener clientListener) {
        super(context, url, clientListener);
    }

    //=============================================================================================
    //
    //=============================================================================================
    @Override
    protected void initSdpMediaConstraints() {
        Timber.i("[initSdpMediaConstraints]");
        // Init Media Contraints
        mSdpMediaConstraints = new MediaConstraints();
        // Mandatory entries make offers and answers request incoming audio and video.
        mSdpMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
        mSdpMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));

        // for SDP

        mSdpMediaConstraints.optional.add(
                new MediaConstraints.KeyValuePair("googHighStartBitrate", "true"));
        // Optional bitrate hints, which the engine may ignore.
        mSdpMediaConstraints.optional.add(
                new MediaConstraints.KeyValuePair("googHighBitrate", "true"));
        mSdpMediaConstraints.optional.add(
                new MediaConstraints.KeyValuePair("googVeryHighBitrate", "true"));
    }

    @Override
    protected void createPeerConnectionFactory(Context context) {
        // Called before the superclass builds the factory, so the trial is in effect when the
        // factory is created.
        PeerConnectionFactory.initializeFieldTrials(FIELD_TRIAL_AUTOMATIC_RESIZE);
        super.createPeerConnectionFactory(context);
    }

    /**
     * Needs mEglBase from setRenderers. Its context is given for both encoding and decoding and is
     * set again before each new peer connection.
     */
    @Override
    protected PeerConnection createPeerConnection(String socketId) {
        // Init HW Accel
        mPcFactory.setVideoHwAccelerationOptions(mEglBase.getEglBaseContext(), mEglBase.getEglBaseContext());
        return super.createPeerConnection(socketId);
    }

    @Override
    protected void onAddStream(final MediaStream stream) {
        // Runs on mHandler's thread instead of the WebRTC callback thread. A stream with one audio
        // and one video track is rendered. A stream with two video tracks logs a warning and
        // renders nothing, since only a stream with exactly one video track gets the remote
        // renderer.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (stream.videoTracks.size() > 0){
                    VideoTrack vt = stream.videoTracks.get(0);
                    Timber.v("[onAddStream] " + vt.toString() + " id=" + vt.id() + " kind=" + vt.kind() + " state=" + vt.state());
                    if (!((stream.audioTracks.size() <= 1 && stream.videoTracks.size() <= 1))) {
                        Timber.w("[onAddStream] Weird-looking stream: " + stream);
                    }
                    if (stream.videoTracks.size() == 1) {
                        stream.videoTracks.get(0).addRenderer(new VideoRenderer(mRemoteRenderer));
                    }
                } else {
                    Timber.e("[onAddStream] Remote stream does not contain video data");
                    // With no video track, the error is logged and shown as a long Toast through
                    // mContext.
                    Toast.makeText(mContext, "Remote stream does not contain video data", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    @Override
    protected void onRemoveStream(final MediaStream stream) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (stream.videoTracks.size() > 0) {
                    // Only the first video track is disposed.
                    stream.videoTracks.get(0).dispose();
                }
            }
        });
    }

    /**
     * synchronized only guards the posting; the teardown runs later on mHandler. The signaling
     * socket closes first, so no more offers or candidates arrive. Then each peer connection drops
     * the local stream and is disposed, followed by the stream, the video source and finally the
     * factory that created them. Listeners and renderers are released last.
     */
    @Override
    public synchronized void disconnect() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Timber.v("[disconnect]");
                // Free Signal Client
                if (mSocketClient != null) {
                    mSocketClient.close();
                    mSocketClient = null;
                }
                // Free context
                mContext = null;
                // Connections
                PeerConnection pc;
                for (String connection :
                        mConnections) {
                    pc = mPeerConnections.get(connection);
                    if (pc != null) {
                        pc.removeStream(mMediaStream);
                        pc.dispose();
                    }
                }
                // Both collections are emptied only after every listed connection has been
                // disposed.
                mConnections.clear();
                mPeerConnections.clear();
                // Stream
                if (mMediaStream != null) {
                    mMediaStream.dispose();
                    mMediaStream = null;
                }
                // Video source
                if (mVideoSource != null) {
                    mVideoSource.dispose();
                    mVideoSource = null;
                }
                // Factory
                if (mPcFactory != null) {
                    mPcFactory.dispose();
                    mPcFactory = null;
                }
                mLogListener = null;
                mClientListener = null;
                releaseRenderers();
            }
        });
    }

    //=============================================================================================
    //
    //=============================================================================================
    public void releaseRenderers() {
        // The local and remote renderers are released before the EglBase. Each field is nulled, so
        // a second call does nothing.
        if (mLocalRenderer != null) {
            mLocalRenderer.release();
            mLocalRenderer = null;
        }
        if (mRemoteRenderer != null) {
            mRemoteRenderer.release();
            mRemoteRenderer = null;
        }
        if (mEglBase != null) {
            mEglBase.release();
            mEglBase = null;
        }

    }

    public void setRenderers(EglBase eglBase, SurfaceViewRenderer localRender, SurfaceViewRenderer remoteRender) {
        // Any renderers and EglBase held before are released first. This client then takes over
        // the new ones and frees them in releaseRenderers or disconnect.
        releaseRenderers();
        mEglBase = eglBase;
        mLocalRenderer = localRender;
        mRemoteRenderer = remoteRender;
    }
    //=============================================================================================
    // PUBLIC
    //=============================================================================================
    public void pause() {
        // Does nothing until createMediaStream has built a video source.
        if (mVideoSource != null) {
            mVideoSource.stop();
            mVideoSourceStopped = true;
        }
    }

    public void resume() {
        if (mVideoSource != null && mVideoSourceStopped) {
            mVideoSource.restart();
            mVideoSourceStopped = false;
        }
    }

    //=============================================================================================
    // CREATE MEDIA STREAM
    //=============================================================================================
    @Override
    protected MediaStream createMediaStream() {
        Timber.d("[createMediaStream]");

        // Media Constraints
        MediaConstraints audioConstraints = createAudioConstraints();

        MediaStream lMS = mPcFactory.createLocalMediaStream("SNA");

        VideoCapturer capturer = getVideoCapturer();
        Timber.d("[createMediaStream] capturer: " + capturer);

        // Without a camera, the listener gets the no-camera message and a remote-disconnect
        // notice, and teardown is posted. The stream is then disposed and null is returned. The
        // posted disconnect runs after this method returns.
        if (capturer == null) {
            mClientListener.onMessage(mContext.getString(R.string.msg_no_camera));
            mClientListener.onRemotePeerDisconnected();
            disconnect();
            lMS.dispose();
            lMS = null;
        } else {
            MediaConstraints videoConstraints = createVideoConstraints();
            // Frame rate and size limits come from createVideoConstraints.
            mVideoSource = mPcFactory.createVideoSource(capturer, videoConstraints);

            VideoTrack videoTrack = mPcFactory.createVideoTrack("SNAv0", mVideoSource);

            // The local preview goes to mLocalRenderer, so setRenderers must have run first.
            videoTrack.addRenderer(new VideoRenderer(mLocalRenderer));
            lMS.addTrack(videoTrack);
            // Audio uses the constraints from createAudioConstraints. Track ids "SNAv0" and
            // "SNAa0" belong to stream "SNA".
            lMS.addTrack(mPcFactory.createAudioTrack(
                    "SNAa0",
                    mPcFactory.createAudioSource(audioConstraints)));
        }
        return lMS;
    }

    private MediaConstraints createVideoConstraints() {
        MediaConstraints videoConstraints = new MediaConstraints();
        // Get prefs
        Map<String, String> prefs = SnaPreferenceManager.getCurrentPreferences(mContext);

        // Values are read from the current preference map under resource-string keys. A key absent
        // from the map gives null, which is added to the constraints unchanged.
        String mndFrMin = prefs.get(mContext.getString(R.string.pref_webrtc_v_fr_min_key));
        String mndFrMax = prefs.get(mContext.getString(R.string.pref_webrtc_v_fr_max_key));

        String mndWidthMin = prefs.get(mContext.getString(R.string.pref_webrtc_v_width_min_key));
        String mndWidthMax = prefs.get(mContext.getString(R.string.pref_webrtc_v_width_max_key));

        String mndHeightMin = prefs.get(mContext.getString(R.string.pref_webrtc_v_height_min_key));
        String mndHeightMax = prefs.get(mContext.getString(R.string.pref_webrtc_v_height_max_key));
        Timber.v("[createVideoConstraints] FR=(%s, %s) W=(%s, %s) H=(%s, %s)",
                mndFrMin, mndFrMax,
                mndWidthMin, mndWidthMax,
                mndHeightMin, mndHeightMax);
        // Mandatory
        videoConstraints.mandatory.add(new MediaConstraints.KeyValuePair("minFrameRate", mndFrMin));
        videoConstraints.mandatory.add(new MediaConstraints.KeyValuePair("maxFrameRate", mndFrMax));
        videoConstraints.mandatory.add(new MediaConstraints.KeyValuePair("minWidth", mndWidthMin));
        videoConstraints.mandatory.add(new MediaConstraints.KeyValuePair("maxWidth", mndWidthMax));
        videoConstraints.mandatory.add(new MediaConstraints.KeyValuePair("minHeight", mndHeightMin));
        videoConstraints.mandatory.add(new MediaConstraints.KeyValuePair("maxHeight", mndHeightMax));

        return videoConstraints;
    }

    private VideoCapturer getVideoCapturer() {
        // Tries device names built from two facings, two indexes and four orientations, 16 in all,
        // in nested order. For example, "Camera 0, Facing front, Orientation 0" is tried first,
        // then the same name with orientation 90. The first name for which
        // VideoCapturerAndroid.create returns non-null is used, and null means none matched.
        String[] cameraFacing = { "front", "back" };
        int[] cameraIndex = { 0, 1 };
        int[] cameraOrientation = { 0, 90, 180, 270 };
        for (String facing : cameraFacing) {
            for (int index : cameraIndex) {
                for (int orientation : cameraOrientation) {
                    String name = "Camera " + index + ", Facing " + facing + ", Orientation "+ orientation;
                    VideoCapturerAndroid capturer = VideoCapturerAndroid.create(name, null, null);
                    if (capturer != null) {
                        Timber.d("[getVideoCapturer] Using camera: " + name);
                        return capturer;
                    }
                }
            }
        }
        return null;
    }
}
