// Stand-in for the WebRTC media engine (org.webrtc, libjingle), whose native library cannot load here.
package org.webrtc;

/** An SDP text and its type. */
public class SessionDescription {
    public enum Type {
        OFFER, PRANSWER, ANSWER;

        public String canonicalForm() {
            return name().toLowerCase();
        }

        public static Type fromCanonicalForm(String canonical) {
            return Type.valueOf(canonical.toUpperCase());
        }
    }

    public final Type type;
    public final String description;

    public SessionDescription(Type type, String description) {
        this.type = type;
        this.description = description;
    }
}
