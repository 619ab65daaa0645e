/*
 * Shared key strings for host, subtype, file and token values. Each is prefixed with the library
 * package so keys from different sources do not collide.
 */
package com.bratevik.libcommon.utils;

public class CommonConstants {
    public static final String KEY_HOST = "com.bratevik.libcommon.KEY_HOST";
    public static final String KEY_SUBTYPE = "com.bratevik.libcommon.KEY_SUBTYPE";
    public static final String KEY_FILE = "com.bratevik.libcommon.KEY_FILE";

    public static final String KEY_PATIENT_TOKEN = "com.bratevik.libcommon.KEY_PATIENT_TOKEN";
    public static final String KEY_ACCOUNT_TOKEN = "com.bratevik.libcommon.KEY_ACCOUNT_TOKEN";

}
