/*
 * Base Application that hands itself to PrefsUtil during creation, so preference access is set up
 * for the rest of the process.
 */
package com.bratevik.mdplib;

import android.app.Application;

import com.bratevik.libcommon.utils.preferences.SnaPreferenceManager;
import com.bratevik.mdplib.utils.PrefsUtil;

public abstract class AbsMDPApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        // Application.onCreate runs before any activity, service or receiver is created, so
        // PrefsUtil is ready before those components run.
        PrefsUtil.init(this);
    }

    @SuppressWarnings("EmptyMethod")
    protected void initPreferences() {
    }

    private void addBooleanPreference(int prefKeyResId, int defaultValueResId) {
        String prefKey = getString(prefKeyResId);
        boolean defaultValue = getResources().getBoolean(defaultValueResId);
        SnaPreferenceManager.addBooleanPreference(prefKey, defaultValue);
    }
}
