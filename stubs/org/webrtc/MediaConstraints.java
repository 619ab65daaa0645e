// Stand-in for the WebRTC media engine (org.webrtc, libjingle), whose native library cannot load here.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

/** Mandatory and optional key/value constraints for streams and offers. */
public class MediaConstraints {
    public static class KeyValuePair {
        private final String key;
        private final String value;

        public KeyValuePair(String key, String value) {
            this.key = key;
            this.value = value;
        }

        @Override
        public String toString() {
            return key + ": " + value;
        }
    }

    public final List<KeyValuePair> mandatory = new ArrayList<>();
    public final List<KeyValuePair> optional = new ArrayList<>();

    /** True when a mandatory constraint of that key has the value "true". */
    boolean isTrue(String key) {
        for (KeyValuePair pair : mandatory) {
            if (pair.key.equals(key)) return "true".equals(pair.value);
        }
        return false;
    }
}
