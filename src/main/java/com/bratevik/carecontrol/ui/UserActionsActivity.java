/*
 * Base activity that enforces two inactivity timeouts, read from preferences in seconds, against a
 * stored last-active time. On each start it logs out if the logout timeout has passed, or else
 * shows the screensaver if the lock timeout has passed. Otherwise it asks the subclass's
 * MainLayout to record touches as activity and to show the screensaver after the lock timeout
 * passes with no touches. A timeout of zero or less is off.
 */
package com.bratevik.carecontrol.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBarActivity;

import com.bratevik.carecontrol.ui.widget.MainLayout;
import com.bratevik.carecontrol.utils.CcPrefUtil;

public abstract class UserActionsActivity extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Being recreated from saved state counts as activity, so the check in onStart sees almost
        // no idle time right after a restore.
        if(savedInstanceState != null){
            CcPrefUtil.setLastActiveTime(System.currentTimeMillis());
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        int lockScreenTimeout = CcPrefUtil.getLockScreenTimeout(this);
        int logoutTimeout = CcPrefUtil.getLogoutTimeout(this);

        // Logout is checked before lock. Example: with logout 600 and lock 60, 700 s idle logs
        // out, while 100 s idle shows the screensaver.
        if(logoutTimeout > 0 && System.currentTimeMillis() - CcPrefUtil.getLastActiveTime() > logoutTimeout*1000){
            onLogoutTimeoutExpired();
        }else if(lockScreenTimeout > 0 && System.currentTimeMillis() - CcPrefUtil.getLastActiveTime() > lockScreenTimeout*1000){
            startActivityForResult(new Intent(this, ScreensaverActivity.class), 0x01);
        }else if(lockScreenTimeout > 0){
            getMainLayout().setUserActivityListener(lockScreenTimeout, new MainLayout.UserActivityListener() {
                @Override
                public void onTouch() {
                    CcPrefUtil.setLastActiveTime(System.currentTimeMillis());
                }

                @Override
                public void onNoActive() {
                    UserActionsActivity.this.startActivityForResult(new Intent(UserActionsActivity.this, ScreensaverActivity.class), 0x01);
                }
            });
        }
    }

    @NonNull
    protected abstract MainLayout getMainLayout();

    protected abstract void onLogoutTimeoutExpired();

}
