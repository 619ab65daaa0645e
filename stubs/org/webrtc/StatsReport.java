// Stand-in for the WebRTC media engine (org.webrtc, libjingle), whose native library cannot load here.
package org.webrtc;

/** One statistics report: its type and its named values. */
public class StatsReport {
    public static class Value {
        public String name;
        public String value;
    }

    public String type;
    public Value[] values;
}
