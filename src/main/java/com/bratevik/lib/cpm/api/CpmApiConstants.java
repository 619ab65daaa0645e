/*
 * Holds the Message.what codes and the Bundle keys that CpmApi uses to build requests and read
 * replies.
 */
package com.bratevik.lib.cpm.api;

public class CpmApiConstants {

    /**
     * These values go into Message.what for the three requests CpmApi sends.
     */
    public static final int MSG_GET_PATIENT_MEASUREMENTS = 1;
    public static final int MSG_GET_LAST_PATIENT_MEASUREMENTS = 3;
    public static final int MSG_GET_STEPS_HISTORY = 4;

    public static final String KEY_DATA = "data";
    /**
     * The response callback reads this reply string, and a non-empty value means the request
     * failed.
     */
    public static final String KEY_ERROR = "error";
    public static final String KEY_PATIENT_TOKEN = "patient_token";
    public static final String KEY_PROJECT_ID = "project_id";
    public static final String KEY_AUTH_TOKEN = "auth_token";
    public static final String KEY_TYPES = "types";
    public static final String KEY_SUBTYPE = "subtype";
    public static final String KEY_TIME_FROM = "time_from";
    public static final String KEY_TIME_TO = "time_to";
    public static final String KEY_INTERVAL = "interval";
    public static final String KEY_PROVIDER_ID = "provider_id";
}
