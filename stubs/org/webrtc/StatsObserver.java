// Stand-in for the WebRTC media engine (org.webrtc, libjingle), whose native library cannot load here.
package org.webrtc;

/** Receives the reports of PeerConnection.getStats on the engine's thread. */
public interface StatsObserver {
    void onComplete(StatsReport[] reports);
}
