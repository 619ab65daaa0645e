// Stand-in for the WebRTC media engine (org.webrtc, libjingle), whose native library cannot load here.
package org.webrtc;

/** A source of camera frames. */
public interface VideoCapturer {
}
