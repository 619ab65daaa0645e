/*
 * Static accessors that persist app settings through PrefsManager: credentials and the
 * questionnaire map as Gson JSON, plus flags, server host, tokens, timeouts and last-active time.
 * Most calls pass the store name "preferences_name" with resource-id or string keys, while others
 * omit it. Every setter here has its getter using the same form, so a key must be read the way it
 * was written. Setters for default username, password and server host compare against the stored
 * value and, on a change, raise a persistent changed flag before writing the new value; the
 * password and host setters also send a local broadcast.
 */
package com.bratevik.carecontrol.utils;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.bratevik.carecontrol.R;
import com.bratevik.carecontrol.io.model.AccountCredential;
import com.bratevik.libcommon.utils.preferences.PrefsManager;

import java.lang.reflect.Type;
import java.util.HashMap;

import timber.log.Timber;

public class CcPrefUtil {
    /**
     * Name of the preferences store handed to PrefsManager at init.
     */
    private static final String PREF_NAME = "care_control_prefs";
    private static final String KEY_CREDENTIALS = "KEY_CREDENTIALS";
    private static final String KEY_DEFAULT_USER_FLAG = "KEY_DEFAULT_USER_FLAG";
    private static final String KEY_HOST = "KEY_HOST";
    private static final String KEY_QUESTIONNAIRES = "KEY_QUESTIONNAIRES";
    private static final String KEY_IS_FIRST_START = "KEY_IS_FIRST_START";
    public static final String BROADCAST_ACTION_DEFAULT_CREDENTIALS_CHANGED = "action_default_credentials_changed";
    public static final String BROADCAST_ACTION_SERVER_HOST_CHANGED = "action_server_host_changed";

    private static final String KEY_LAST_ACTIVE_TIME = "KEY_LAST_ACTIVE_TIME";

    private static final String KEY_SHOW_RSSI = "KEY_SHOW_RSSI";

    public static void init(Application application) {
        // The second argument matches the store name passed by most methods below.
        PrefsManager.init(application, PREF_NAME, "preferences_name");
    }

    @Nullable
    public static AccountCredential getCredentials() {
        final String jsonString = PrefsManager.get().getString(KEY_CREDENTIALS, null);
        // Null when nothing is stored or the JSON fails to parse, as jsonToObject returns null in
        // both cases.
        return (AccountCredential) jsonToObject(jsonString, AccountCredential.class);
    }

    public static void saveCredentials(AccountCredential credentials) {
        // Null credentials serialize to null, and that null is what gets written.
        final String value = objectToJson(credentials, AccountCredential.class);
        PrefsManager.get().putString(KEY_CREDENTIALS, value);
    }

    public static void saveDefaultUserFlag(boolean defaultUser) {
        PrefsManager.get().putBoolean(KEY_DEFAULT_USER_FLAG, defaultUser);
    }

    public static boolean getDefaultUserFlag() {
        // True until a value has been saved.
        return PrefsManager.get().getBoolean(KEY_DEFAULT_USER_FLAG, true);
    }

    public static void saveDefaultUsername(Context context, String user) {
        final String defaultUsername = getDefaultUsername(context);
        // The flag is raised only when a stored name exists and differs, e.g. stored "a", new "b";
        // unlike the password, no broadcast is sent.
        if (defaultUsername != null && !defaultUsername.equals(user)) setDefaultCredentialsChanged(true);
        PrefsManager.get().putString("preferences_name", R.string.pref_account_username_key, user);
    }

    public static String getDefaultUsername(Context context) {
        // The fallback comes from a string resource, so an unset username still returns text.
        final String defaultValue = context.getString(R.string.pref_account_username_default);
        return PrefsManager.get().getString("preferences_name", R.string.pref_account_username_key, defaultValue);
    }

    public static void saveDefaultPassword(Context context, String pw) {
        final String defaultPass = getDefaultPassword(context);
        // LocalBroadcastManager delivers the intent only to receivers in this process; the flag is
        // set before the new password is stored.
        if (defaultPass != null && !defaultPass.equals(pw)) {
            setDefaultCredentialsChanged(true);
            final Intent intent = new Intent(BROADCAST_ACTION_DEFAULT_CREDENTIALS_CHANGED);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }

        // Written every time, even when unchanged.
        PrefsManager.get().putString("preferences_name", R.string.pref_account_password_key, pw);
    }

    public static String getDefaultPassword(Context context) {
        final String defaultValue = context.getString(R.string.pref_account_password_default);
        return PrefsManager.get().getString("preferences_name", R.string.pref_account_password_key, defaultValue);
    }

    public static void saveServerHost(Context context, String serverHost) {
        final String host = getServerHost();
        // Same pattern as the password: flag and broadcast on a real change, then the write.
        if (host != null && !host.equals(serverHost)) {
            setServerHostChanged(true);
            final Intent intent = new Intent(BROADCAST_ACTION_SERVER_HOST_CHANGED);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }

        PrefsManager.get().putString("preferences_name", R.string.pref_server_key, serverHost);
    }

    public static String getServerHost() {
        // The default here is given as a resource id rather than a resolved string.
        return PrefsManager.get().getString("preferences_name", R.string.pref_server_key, R.string.pref_server_default);
    }

    public static void saveSnaId(String snaId) {
        PrefsManager.get().putString("preferences_name", R.string.pref_sna_id_key, snaId);
    }

    public static String getSnaId() {
        // Null when no ID has been saved.
        return PrefsManager.get().getString("preferences_name", R.string.pref_sna_id_key, null);
    }

    public static void saveDeviceToken(String deviceToken) {
        PrefsManager.get().putString("preferences_name", R.string.pref_device_token_key, deviceToken);
    }

    public static String getDeviceToken() {
        // Null until saveDeviceToken runs.
        return PrefsManager.get().getString("preferences_name", R.string.pref_device_token_key, null);
    }

    public static int getLoadPatientDataTimeout(Context context) {
        final int defVal = context.getResources().getInteger(R.integer.pref_load_patient_data_timeout_default);
        // Falls back to the integer resource default when unset; the same holds for the other
        // timeout getters.
        return PrefsManager.get().getInt("preferences_name", R.string.pref_load_patient_data_timeout_key, defVal);
    }

    public static void saveLockScreenTimeout(int timeout) {
        PrefsManager.get().putInt("preferences_name", R.string.pref_lock_screen_timeout_key, timeout);
    }

    public static int getLockScreenTimeout(Context context) {
        final int defVal = context.getResources().getInteger(R.integer.pref_lock_screen_timeout_default);
        return PrefsManager.get().getInt("preferences_name", R.string.pref_lock_screen_timeout_key, defVal);
    }

    public static void saveLogoutTimeout(int timeout) {
        PrefsManager.get().putInt("preferences_name", R.string.pref_logout_timeout_key, timeout);
    }

    public static int getLogoutTimeout(Context context) {
        final int defVal = context.getResources().getInteger(R.integer.pref_logout_timeout_default);
        return PrefsManager.get().getInt("preferences_name", R.string.pref_logout_timeout_key, defVal);
    }

    public static void firstStartDone() {
        // isFirstStart reads true until this stores false; nothing here sets it back.
        PrefsManager.get().putBoolean("preferences_name", KEY_IS_FIRST_START, false);
    }

    public static boolean isFirstStart() {
        return PrefsManager.get().getBoolean("preferences_name", KEY_IS_FIRST_START, true);
    }

    public static int getPatientsStatusPeriod(Context context) {
        final int defVal = context.getResources().getInteger(R.integer.pref_patient_status_update_period_default);
        return PrefsManager.get().getInt("preferences_name", R.string.pref_patient_status_update_period_key, defVal);
    }

    /**
     * Returns null for null input or when Gson throws, logging a warning in the latter case.
     */
    private static String objectToJson(Object object, Type type) {
        String result = null;
        if (object != null) {
            try {
                result = new Gson().toJson(object, type);
            } catch (Exception e) {
                Timber.w("[objectToJson] Cannot convert %s. Exception: %s", object.toString(), e.toString());
            }
        }
        return result;
    }

    /**
     * Only JsonParseException is caught, which covers Gson's syntax errors; null input returns
     * null without parsing.
     */
    private static Object jsonToObject(String json, Type type) {
        Object object = null;
        if (json != null) {
            try {
                object = new Gson().fromJson(json, type);
            } catch (JsonParseException e) {
                Timber.w("[objectToJson] Cannot parse json %s. Exception: %s", json, e.toString());
            }
        }
        return object;
    }

    public static void registerOnSharedPreferenceChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        // Listens on the "preferences_name" store.
        PrefsManager.get().registerOnSharedPreferenceChangeListener("preferences_name", listener);
    }

    public static void unregisterOnSharedPreferenceChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        PrefsManager.get().unregisterOnSharedPreferenceChangeListener("preferences_name", listener);
    }

    public static void setDefaultCredentialsChanged(boolean changed) {
        // Stays set until called with false; saveDefaultUsername and saveDefaultPassword only ever
        // set it true.
        PrefsManager.get().putBoolean("default_credentials_changed", changed);
    }

    public static boolean isDefaultCredentialsChanged() {
        // False unless a default username or password has changed since the flag was last cleared.
        return PrefsManager.get().getBoolean("default_credentials_changed", false);
    }

    public static void setServerHostChanged(boolean changed) {
        // Raised by saveServerHost; only a call with false clears it.
        PrefsManager.get().putBoolean("server_host_changed", changed);
    }

    public static boolean isServerHostChanged() {
        return PrefsManager.get().getBoolean("server_host_changed", false);
    }

    public static void setLastActiveTime(long time) {
        // Stored without a store name, like the credentials and changed flags.
        PrefsManager.get().putLong(KEY_LAST_ACTIVE_TIME, time);
    }

    public static long getLastActiveTime() {
        // -1 when no time has been saved.
        return PrefsManager.get().getLong(KEY_LAST_ACTIVE_TIME, -1);
    }

    /* RSSI */

    public static void setShowRSSI(boolean showRSSI) {
        PrefsManager.get().putBoolean("preferences_name", KEY_SHOW_RSSI, showRSSI);
    }

    public static boolean showRSSI() {
        // Off unless setShowRSSI(true) was called.
        return PrefsManager.get().getBoolean("preferences_name", KEY_SHOW_RSSI, false);
    }

    /* questionnaires */

    public static void saveQuestionnaires(HashMap<String, Long> list) {
        // The TypeToken keeps the generic HashMap<String, Long> type for Gson; a null map stores
        // null.
        PrefsManager.get().putString("preferences_name", KEY_QUESTIONNAIRES, objectToJson(list, new TypeToken<HashMap<String, Long>>(){}.getType()));
    }

    public static HashMap<String, Long> getQuestionnaires() {
        final String json = PrefsManager.get().getString("preferences_name", KEY_QUESTIONNAIRES, null);
        // A missing or empty value gives a new empty map, but stored JSON that fails to parse
        // still yields null.
        return !TextUtils.isEmpty(json)
                ? (HashMap<String, Long>) jsonToObject(json, new TypeToken<HashMap<String, Long>>(){}.getType())
                : new HashMap<String, Long>();
    }
}
