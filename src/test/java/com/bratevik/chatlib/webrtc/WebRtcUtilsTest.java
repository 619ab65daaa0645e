/*
 * Checks that WebRtcUtils.preferISAC moves the ISAC payload type to the front of the m=audio
 * format list, leaves every other line as it is, and returns an SDP without ISAC unchanged.
 */
package com.bratevik.chatlib.webrtc;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class WebRtcUtilsTest {

    @Test
    public void isacGoesFirstOnTheAudioLineAndAnSdpWithoutItStaysAsItIs() {
        String sdp = "v=0\r\nm=audio 9 UDP/TLS/RTP/SAVPF 111 103 0\r\na=rtpmap:111 opus/48000/2\r\n"
                + "a=rtpmap:103 ISAC/16000\r\nm=video 9 UDP/TLS/RTP/SAVPF 100\r\na=rtpmap:100 VP8/90000\r\n";
        // 103 maps to ISAC/16000, so it moves ahead of 111 while 0 stays last.
        assertEquals(sdp.replace("SAVPF 111 103 0", "SAVPF 103 111 0"), WebRtcUtils.preferISAC(sdp));

        String noIsac = "v=0\r\nm=audio 9 UDP/TLS/RTP/SAVPF 111 0\r\na=rtpmap:111 opus/48000/2\r\n";
        assertEquals(noIsac, WebRtcUtils.preferISAC(noIsac));
    }
}
