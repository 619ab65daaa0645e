/*
 * Holds string constants for broadcast intent actions, intent extra keys and a permission name,
 * plus the name of the SharedPreferences file that SnaPreferenceManager opens for all its reads.
 */
package com.bratevik.libcommon.utils.preferences;

public class SnaPreferencesConstants {
    /**
     * Has the same value as SnaAlarmManager's separately declared RECEIVER_PERMISSION, so changing
     * one does not change the other.
     */
    public final static String PERMISSION_BRATEVIK = "com.bratevik.permission.GENERAL";

    public final static String ACTION_APPLY_PREFERENCES = "com.bratevik.action.APPLY_PREFERENCES";
    public final static String ACTION_APPLY_PREFERENCES_STATUS = "com.bratevik.action.APPLY_PREFERENCES_STATUS";
    public final static String ACTION_REQUEST_PREFERENCES = "com.bratevik.action.REQUEST_PREFERENCES";
    public final static String ACTION_RESPONSE_PREFERENCES = "com.bratevik.action.RESPONSE_PREFERENCES";
    public static final String ACTION_SEND_LOG = "com.bratevik.action.SEND_LOG";

    public final static String EXTRA_DATA_KEY = "com.bratevik.extra.DATA";
    public final static String EXTRA_STATUS_KEY = "com.bratevik.extra.STATUS";
    public final static String EXTRA_SENDER_APP_PROJECT_NAME_KEY = "com.bratevik.extra.SENDER_APP_PROJECT_NAME";
    public static final String EXTRA_TITLE = "com.bratevik.extra.TITLE";
    public static final String EXTRA_MESSAGE = "com.bratevik.extra.MESSAGE";
    
    /**
     * Renaming this points every preference read at a different file, so values stored under the
     * old name are no longer seen.
     */
    public static final String SHARED_PREFERENCES_NAME = "preferences_name";

}
