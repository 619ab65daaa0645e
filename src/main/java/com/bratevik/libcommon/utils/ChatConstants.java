/*
 * Shared call-type flags and chat broadcast action names.
 */
package com.bratevik.libcommon.utils;

public class ChatConstants {

    /**
     * The call types are distinct powers of two, so they can be combined with bitwise OR. For
     * example, chat plus video is 5.
     */
    public static final int CALL_TYPE_CHAT = 1;
    public static final int CALL_TYPE_AUDIO = 2;
    public static final int CALL_TYPE_VIDEO = 4;

    public static final String ACTION_ON_CONNECTED_TO_ROOM = "com.bratevik.chatlib.ACTION_ON_CONNECTED_TO_ROOM";
    public static final String ACTION_CHAT_ACTIVE = "com.bratevik.chatlib.ACTION_CHAT_ACTIVE";
}
