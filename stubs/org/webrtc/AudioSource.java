// Stand-in for the WebRTC media engine (org.webrtc, libjingle), whose native library cannot load here.
package org.webrtc;

/** The microphone as a track source. */
public class AudioSource {
    AudioSource() {
    }
}
