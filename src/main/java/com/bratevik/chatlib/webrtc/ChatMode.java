package com.bratevik.chatlib.webrtc;

/**
 * Single-bit values; the service creates the voice client for MODE_AUDIO and the video client for every other mode.
 */
public class ChatMode {
    public static final int MODE_CHAT = 0x01;
    public static final int MODE_AUDIO = 0x02;
    public static final int MODE_VIDEO = 0x04;
}
