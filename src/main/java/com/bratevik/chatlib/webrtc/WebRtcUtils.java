package com.bratevik.chatlib.webrtc;

/** SDP text helpers. */
class WebRtcUtils {
    /**
     * Puts the ISAC codec's payload type first in the SDP's audio m-line, so that it is the
     * preferred audio codec. An SDP without an audio line or without ISAC comes back unchanged.
     */
    static String preferISAC(String sdp) {
        String[] lines = sdp.split("\r\n");
        int audioLine = -1;
        String isacPayload = null;
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].startsWith("m=audio ")) {
                audioLine = i;
            } else if (isacPayload == null && lines[i].startsWith("a=rtpmap:") && lines[i].contains(" ISAC/16000")) {
                isacPayload = lines[i].substring("a=rtpmap:".length(), lines[i].indexOf(' '));
            }
        }
        if (audioLine < 0 || isacPayload == null) {
            return sdp;
        }
        // m=audio <port> <proto> <payload types...>
        String[] parts = lines[audioLine].split(" ");
        StringBuilder line = new StringBuilder(parts[0] + " " + parts[1] + " " + parts[2] + " " + isacPayload);
        for (int i = 3; i < parts.length; i++) {
            if (!parts[i].equals(isacPayload)) {
                line.append(' ').append(parts[i]);
            }
        }
        lines[audioLine] = line.toString();
        return String.join("\r\n", lines) + (sdp.endsWith("\r\n") ? "\r\n" : "");
    }
}
