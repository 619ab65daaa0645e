/*
 * Static access to a named preference store holding the server host and two tokens. init registers
 * the store with PrefsManager; each getter and setter afterwards goes through PrefsManager.get().
 */
package com.bratevik.ptdplib.util;

import android.app.Application;

import com.bratevik.libcommon.utils.preferences.PrefsManager;

public class PrefUtil {

    private static final String PREF_NAME = "ptdp_prefs";
    private static final String KEY_SERVER_HOST = "KEY_SERVER_HOST";
    private static final String KEY_ACCOUNT_TOKEN = "KEY_ACCOUNT_TOKEN";
    private static final String KEY_PATIENT_TOKEN = "KEY_PATIENT_TOKEN";

    public static void init(Application context) {
        PrefsManager.init(context, PREF_NAME, "preferences_name");
    }

    public static void setServerHost(String host) {
        PrefsManager.get().putString(KEY_SERVER_HOST, host);
    }

    public static String getServerHost() {
        // The host falls back to a built-in default, while both tokens read as null until they are
        // stored.
        return PrefsManager.get().getString(KEY_SERVER_HOST, "server.example");
    }

    public static void setAccountToken(String accountToken) {
        PrefsManager.get().putString(KEY_ACCOUNT_TOKEN, accountToken);
    }

    public static String getAccountToken() {
        return PrefsManager.get().getString(KEY_ACCOUNT_TOKEN, null);
    }

    public static void setPatientToken(String patientToken) {
        PrefsManager.get().putString(KEY_PATIENT_TOKEN, patientToken);
    }

    public static String getPatientToken() {
        return PrefsManager.get().getString(KEY_PATIENT_TOKEN, null);
    }
}
