/*
 * Runs the application's one-time start-up. The constructor records the instance for static
 * access. Then, on whichever of attachBaseContext or onCreate comes first, init checks
 * permissions, installs a crash handler that uploads uncaught exceptions, initialises CcPrefUtil
 * and registers preference defaults. The mInitiated flag makes that init run only once per
 * process; subclasses extend initPreferences or override addIntPreference to add their own
 * defaults.
 */
package com.bratevik.carecontrol;

import android.app.Application;
import android.content.Context;
import android.preference.PreferenceManager;

import com.bratevik.carecontrol.utils.CcPrefUtil;
import com.bratevik.carecontrol.utils.LogUtil;
import com.bratevik.libcommon.permissions.PermissionsHelper;
import com.bratevik.libcommon.utils.logs.BratevikLogsHelper;
import com.bratevik.libcommon.utils.logs.BratevikUncaughtExceptionHandler;
import com.bratevik.libcommon.utils.preferences.SnaPreferenceManager;

/**
 * Bratevik specific application class
 * Lifecycle:
 * attachBaseContext(Context base)
 * onCreate()
 */
public abstract class CareAppBase extends Application {

    /**
     * Set in the constructor, so getAppContext returns null only before the Application object has
     * been created.
     */
    private static Application mInstance;
    private boolean mInitiated = false;

    public CareAppBase() {
        super();
        mInstance = this;        //we pass "this", because we tell that the class is the Application.
    }

    public static Application getAppContext() {
        return mInstance;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);

        // Android calls attachBaseContext before onCreate, so init normally runs here and the same
        // check in onCreate then skips it.
        if (!mInitiated) {
            init();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        if (!mInitiated) {
            init();
        }
    }

    private void init() {
        if (PermissionsHelper.hasDeniedPermissions(this)) {
            PermissionsHelper.showNotification(this);
        }

        BratevikLogsHelper.init(this, new BratevikUncaughtExceptionHandler() {
            @Override
            public boolean uncaughtException(Thread t, Throwable e) {
                LogUtil.uploadCrash(e);
                return false;
            }
        }, false);

        //init code
        CcPrefUtil.init(this);
        initPreferences();

        mInitiated = true;
    }

    /**
     * Has to be called only ONCE, on application creation stage
     */
    protected void initPreferences() {
        // With readAgain false, Android applies the defaults from R.xml.prefs only if they have
        // not been applied before, so values already stored in "preferences_name" are kept.
        PreferenceManager.setDefaultValues(this, "preferences_name", MODE_PRIVATE, R.xml.prefs, false);

        // set default values
        addIntPreference(R.string.pref_load_patient_data_timeout_key, R.integer.pref_load_patient_data_timeout_default);
        addIntPreference(R.string.pref_patient_status_update_period_key, R.integer.pref_patient_status_update_period_default);
    }

    protected void addIntPreference(int prefKeyResId, int defaultValueResId) {
        String prefKey = getString(prefKeyResId);
        int value = getResources().getInteger(defaultValueResId);

        SnaPreferenceManager.addIntPreference(prefKey, value);
    }
}
