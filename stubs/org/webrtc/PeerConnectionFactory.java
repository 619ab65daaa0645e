// Stand-in for the WebRTC media engine (org.webrtc, libjingle), whose native library cannot load here.
package org.webrtc;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Makes local streams, tracks and sources, and peer connections. */
public class PeerConnectionFactory {
    /** Factory options (none are read). */
    public static class Options {
    }

    /** The engine's signalling thread: observers are called on it, as the native engine does. */
    static final ExecutorService SIGNALLING_THREAD = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "webrtc-signalling");
        t.setDaemon(true);
        return t;
    });

    public PeerConnectionFactory(Options options) {
    }

    public static void initializeAndroidGlobals(Object context, boolean initializeAudio, boolean initializeVideo,
            boolean videoHwAcceleration) {
    }

    public static void initializeFieldTrials(String fieldTrialsInitString) {
    }

    public PeerConnection createPeerConnection(List<PeerConnection.IceServer> iceServers,
            MediaConstraints constraints, PeerConnection.Observer observer) {
        return new PeerConnection(observer);
    }

    public MediaStream createLocalMediaStream(String label) {
        return new MediaStream(label);
    }

    public VideoSource createVideoSource(VideoCapturer capturer, MediaConstraints constraints) {
        return new VideoSource(capturer);
    }

    public VideoTrack createVideoTrack(String id, VideoSource source) {
        return new VideoTrack(id);
    }

    public AudioSource createAudioSource(MediaConstraints constraints) {
        return new AudioSource();
    }

    public AudioTrack createAudioTrack(String id, AudioSource source) {
        return new AudioTrack(id);
    }

    public void setVideoHwAccelerationOptions(EglBase.Context localEglContext, EglBase.Context remoteEglContext) {
    }

    public void dispose() {
    }
}
