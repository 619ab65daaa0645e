/*
 * Builds the settings screen from the prefs XML, makes four timeout preferences show their value
 * in their summary, and then removes parts of the screen according to two switches that each
 * subclass supplies. init runs these steps in that order. The XML must be added first, because the
 * summary binding and findPreference can only reach preferences that are already inflated.
 */
package com.bratevik.carecontrol.ui.fragment;

import android.preference.Preference;
import android.preference.PreferenceScreen;

import com.bratevik.carecontrol.R;
import com.bratevik.libcommon.ui.fragments.BaseSettingsFragment;

public abstract class AbsCareSettingsFragment extends BaseSettingsFragment {

    //---------------------------------------------------------------------------------------------
    @Override
    protected void init() {
        addPreferencesFromResource(R.xml.prefs);

        // Each call links one preference key to a summary format and a default integer resource;
        // the same 0 argument is passed in all four calls.
        setPreferenceSummaryMatchValue(R.string.pref_load_patient_data_timeout_key, 0,
                R.string.pref_load_patient_data_timeout_summary,
                R.integer.pref_load_patient_data_timeout_default);

        setPreferenceSummaryMatchValue(R.string.pref_patient_status_update_period_key, 0,
                R.string.pref_patient_status_update_period_summary,
                R.integer.pref_patient_status_update_period_default);

        setPreferenceSummaryMatchValue(R.string.pref_lock_screen_timeout_key, 0,
                R.string.pref_lock_screen_timeout_summary,
                R.integer.pref_lock_screen_timeout_default);

        setPreferenceSummaryMatchValue(R.string.pref_logout_timeout_key, 0,
                R.string.pref_logout_timeout_summary,
                R.integer.pref_logout_timeout_default);

        PreferenceScreen preferenceScreen = getPreferenceScreen();

        // The default-user category is removed from the root screen itself, so this works only
        // while that category is a direct child of the screen.
        if (!isDefaultUserEnabled()) {
            Preference preference = findPreference(getString(R.string.pref_default_user_category));
            preferenceScreen.removePreference(preference);
        }

        // With the screensaver off, both the lock-screen and logout timeouts are removed, even
        // though their summaries were already bound above.
        if (!isScreensaverEnabled()) {
            preferenceScreen.removePreference(findPreference(getString(R.string.pref_lock_screen_timeout_key)));
            preferenceScreen.removePreference(findPreference(getString(R.string.pref_logout_timeout_key)));
        }


    }

    //---------------------------------------------------------------------------------------------
    protected abstract boolean isDefaultUserEnabled();

    //---------------------------------------------------------------------------------------------
    protected abstract boolean isScreensaverEnabled();

}
