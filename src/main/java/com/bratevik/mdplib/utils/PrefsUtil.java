/*
 * Reads and writes this library's settings through the shared PrefsManager, which init binds to
 * the "mdp_prefs" file; init must run before any getter or setter, since each calls
 * PrefsManager.get(). Keys are passed as string resource ids and every call names the same
 * "preferences_name" store. Boolean defaults come from bool resources, while the read-timeout
 * default is resolved from an integer resource through the given Context.
 */
package com.bratevik.mdplib.utils;

import android.app.Application;
import android.content.Context;

import com.bratevik.libcommon.utils.preferences.PrefsManager;
import com.bratevik.mdplib.R;

public class PrefsUtil {

    private static final String PREFS_NAME = "mdp_prefs";

    /**
     * Initialize of {@link com.bratevik.libcommon.utils.preferences.PrefsManager}
     *      NOTE: it will work with this lib only
     * @param app {@link Application}
     */
    public static void init(Application app) {
        PrefsManager.init(app, PREFS_NAME, "preferences_name");
    }

    public static boolean isSensorAutoSelecting() {
        return PrefsManager.get().getBoolean("preferences_name", R.string.pref_sensor_auto_selecting_key, R.bool.pref_sensor_auto_selecting_default);
    }

    public static void setSensorAutoSelecting(boolean isAuto) {
        PrefsManager.get().putBoolean("preferences_name", R.string.pref_sensor_auto_selecting_key, isAuto);
    }

    public static boolean isConfigReceived() {
        return PrefsManager.get().getBoolean("preferences_name", R.string.pref_config_received_key, R.bool.pref_config_received_default);
    }

    public static void setConfigReceived(boolean received) {
        PrefsManager.get().putBoolean("preferences_name", R.string.pref_config_received_key, received);
    }

    public static int getReadTimeout(Context context) {
        // The default is looked up on every call, so it needs a Context even when a value is
        // already stored.
        int defTimeout = context.getResources().getInteger(R.integer.pref_read_timeout_default);
        return PrefsManager.get().getInt("preferences_name", R.string.pref_read_timeout_key, defTimeout);
    }

    public static void setReadTimeout(int seconds) {
        PrefsManager.get().putInt("preferences_name", R.string.pref_read_timeout_key, seconds);
    }

}
