// Stand-in for the WebRTC media engine (org.webrtc, libjingle), whose native library cannot load here.
package org.webrtc;

/** A camera capturer as a track source: capturing until stopped or disposed. */
public class VideoSource {
    private VideoCapturer capturer;
    private boolean capturing = true;

    VideoSource(VideoCapturer capturer) {
        this.capturer = capturer;
    }

    public void stop() {
        capturing = false;
    }

    public void restart() {
        capturing = capturer != null;
    }

    public void dispose() {
        capturing = false;
        capturer = null;
    }
}
