/*
 * Runs one-time setup for the application: a notification if any permission is denied, logging,
 * then PrefUtil. attachBaseContext comes before onCreate, so setup happens there and the
 * mInitiated flag makes the onCreate call skip it.
 */
package com.bratevik.ptdplib;

import android.app.Application;
import android.content.Context;

import com.bratevik.libcommon.permissions.PermissionsHelper;
import com.bratevik.libcommon.utils.logs.BratevikLogsHelper;
import com.bratevik.ptdplib.util.PrefUtil;

public class AbsPtdpApp extends Application {
    private boolean mInitiated;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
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

        BratevikLogsHelper.init(this, null, true);

        PrefUtil.init(this);

        mInitiated = true;
    }

}
