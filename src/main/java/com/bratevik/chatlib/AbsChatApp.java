/*
 * Application base class that sets up chat settings. initPreferences first applies the defaults
 * from the preferences XML, then registers key/default pairs with SnaPreferenceManager for WebRTC
 * video, ICE server, call timeout and auto-answer settings. Each key comes from a string resource
 * and each default from a bool, integer or string resource of the matching type.
 */
package com.bratevik.chatlib;

import android.app.Application;
import android.preference.PreferenceManager;

import com.bratevik.libcommon.utils.preferences.SnaPreferenceManager;

public abstract class AbsChatApp extends Application {

    protected void initPreferences() {

        // With readAgain false, the XML defaults are applied only if they have not been applied
        // before, so stored values are not overwritten.
        PreferenceManager.setDefaultValues(this, "preferences_name", MODE_PRIVATE, R.xml.preferences, false);

        addBoolPreference(R.string.pref_webrtc_v_remote_scale_key, R.bool.pref_webrtc_v_remote_scale_default);
        addBoolPreference(R.string.pref_webrtc_v8_hw_acc_key, R.bool.pref_webrtc_v8_hw_acc_default);
        addBoolPreference(R.string.pref_webrtc_ice_servers_list_key, R.bool.pref_webrtc_ice_servers_list_default);

        addIntPreference(R.string.pref_call_timeout_key, R.integer.pref_call_timeout_default);

        addBoolPreference(R.string.pref_voice_call_autoanswer_key, R.bool.pref_voice_call_autoanswer_default);
        addIntPreference(R.string.pref_voice_call_autoanswer_timeout_key, R.integer.pref_voice_call_autoanswer_timeout_default);
        addIntPreference(R.string.pref_webrtc_v_fr_min_key, R.integer.pref_webrtc_v_fr_min_default);
        addIntPreference(R.string.pref_webrtc_v_fr_max_key, R.integer.pref_webrtc_v_fr_max_default);
        addIntPreference(R.string.pref_webrtc_v_width_min_key, R.integer.pref_webrtc_v_width_min_default);
        addIntPreference(R.string.pref_webrtc_v_width_max_key, R.integer.pref_webrtc_v_width_max_default);
        addIntPreference(R.string.pref_webrtc_v_height_min_key, R.integer.pref_webrtc_v_height_min_default);
        addIntPreference(R.string.pref_webrtc_v_height_max_key, R.integer.pref_webrtc_v_height_max_default);


        addStringPreference(R.string.pref_webrtc_ice_server_key, R.string.pref_webrtc_ice_server_default);
    }

    /**
     * Each helper resolves the key through getString and reads the default through the Resources
     * getter for its type; a missing resource or a resource of the wrong type throws
     * Resources.NotFoundException.
     */
    private void addIntPreference(int prefKeyResId, int defaultValueResId) {
        String key = getString(prefKeyResId);
        int value = getResources().getInteger(defaultValueResId);
        SnaPreferenceManager.addIntPreference(key, value);
    }

    /**
     * Same pattern as addIntPreference, reading the default with getBoolean.
     */
    private void addBoolPreference(int prefKeyResId, int defaultValueResId) {
        String key = getString(prefKeyResId);
        boolean value = getResources().getBoolean(defaultValueResId);
        SnaPreferenceManager.addBooleanPreference(key, value);
    }

    /**
     * Same pattern, reading the default with getString.
     */
    private void addStringPreference(int prefKeyResId, int defaultValueResId) {
        String key = getString(prefKeyResId);
        String value = getResources().getString(defaultValueResId);
        SnaPreferenceManager.addStringPreference(key, value);
    }
}
