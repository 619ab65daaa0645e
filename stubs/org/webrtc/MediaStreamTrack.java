// Stand-in for the WebRTC media engine (org.webrtc, libjingle), whose native library cannot load here.
package org.webrtc;

/** An audio or video track: live until disposed. */
public class MediaStreamTrack {
    public enum State { LIVE, ENDED }

    private final String id;
    private final String kind;
    private State state = State.LIVE;

    MediaStreamTrack(String id, String kind) {
        this.id = id;
        this.kind = kind;
    }

    public String id() {
        return id;
    }

    public String kind() {
        return kind;
    }

    public State state() {
        return state;
    }

    public void dispose() {
        state = State.ENDED;
    }
}
