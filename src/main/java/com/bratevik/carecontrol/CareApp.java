/*
 * Extends the shared application start-up with flavour-specific setup. After the base class has
 * run its one-time init, it loads the bundled configuration through FCBPrefUtls and registers
 * default values for call, auto-answer, video and ICE server preferences with
 * SnaPreferenceManager. It then triggers QueueChecker. Each default is read from a key string
 * resource and a matching bool, integer or string resource, so the values live in resources rather
 * than in code.
 */
package com.bratevik.carecontrol;

import com.bratevik.libcommon.utils.preferences.SnaPreferenceManager;
import com.bratevik.reliablequeue.QueueChecker;

public class CareApp extends CareAppBase {

    @Override
    public void onCreate() {
        // Must stay first: the base onCreate runs init if attachBaseContext has not already done
        // so, and that init sets up CcPrefUtil, which FCBPrefUtls.init then queries for the
        // first-start flag.
        super.onCreate();

        FCBPrefUtls.init(this);

        // set default values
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

        QueueChecker.checkNow(this);
    }

    /**
     * Also reached from CareAppBase.initPreferences through virtual dispatch, possibly while
     * attachBaseContext is still running, so it must not rely on anything set up in this class's
     * onCreate.
     */
    @Override
    protected void addIntPreference(int prefKeyResId, int defaultValueResId) {
        String prefKey = getString(prefKeyResId);
        int value = getResources().getInteger(defaultValueResId);
        SnaPreferenceManager.addIntPreference(prefKey, value);
    }

    private void addBoolPreference(int prefKeyResId, int defaultValueResId) {
        String prefKey = getString(prefKeyResId);
        boolean value = getResources().getBoolean(defaultValueResId);
        SnaPreferenceManager.addBooleanPreference(prefKey, value);
    }

    private void addStringPreference(int prefKeyResId, int defaultValueResId) {
        String prefKey = getString(prefKeyResId);
        String value = getResources().getString(defaultValueResId);
        SnaPreferenceManager.addStringPreference(prefKey, value);
    }
}
