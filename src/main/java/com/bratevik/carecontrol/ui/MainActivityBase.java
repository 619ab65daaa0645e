/*
 * Main screen base for a logged-in user. onCreate checks that stored credentials exist, and if
 * they do not, it closes and opens LoginActivity; otherwise it sets up a toolbar with an up arrow.
 * The options menu leads to back navigation, a screensaver, logout, log upload and account
 * editing. Logout sends an alert and, after 500 ms, clears the stored credentials and returns to
 * login; it also runs when UserActionsActivity reports the logout timeout. Log upload shows a
 * progress dialog that OnLogsUploaded dismisses.
 */
package com.bratevik.carecontrol.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.bratevik.carecontrol.R;
import com.bratevik.carecontrol.io.model.AccountCredential;
import com.bratevik.carecontrol.ui.fragment.ProgressDialogFragment;
import com.bratevik.carecontrol.ui.widget.MainLayout;
import com.bratevik.carecontrol.utils.AlarmUtil;
import com.bratevik.carecontrol.utils.CcPrefUtil;
import com.bratevik.carecontrol.utils.LogUtil;

public class MainActivityBase extends UserActionsActivity implements LogUtil.LogUtilListener {

    private ProgressDialogFragment mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With no stored credentials the layout is never set; the screen closes and login opens
        // instead.
        AccountCredential currentCredentials = CcPrefUtil.getCredentials();
        if (currentCredentials == null) {
            finish();
            LoginActivity.startMe(this);
        } else {
            setContentView(R.layout.activity_main);

            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white);
            }
            setSupportActionBar(toolbar);

            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }
    }

    /**
     * The inactivity timeout ends the session the same way as the menu logout.
     */
    @Override
    protected void onLogoutTimeoutExpired() {
        logout();
    }

    @Override
    @NonNull
    protected MainLayout getMainLayout() {
        return (MainLayout) findViewById(R.id.layout_main);
    }

    @Override
    protected void onStop() {
        // The view is type-checked rather than cast, because onStop can also follow the
        // no-credentials branch, where no layout was set and findViewById returns null.
        View mainLayout = findViewById(R.id.layout_main);
        if (mainLayout instanceof MainLayout) {
            ((MainLayout) mainLayout).removeUserActivityListener();
        }

        // The listener is removed before the superclass stop logic runs.
        super.onStop();
    }

    /**
     * Empty hook that receives whether the patient list is empty; subclasses may override it.
     */
    public void prepareLayout(boolean patientsListEmpty) {

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // Each listed item is consumed here; any other id falls back to the superclass result.
        boolean handled = true;

        switch (id) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.item_lock:
                startActivityForResult(new Intent(this, ScreensaverActivity.class), 1);
                break;
            case R.id.item_logout:
                logout();
                break;
            case R.id.item_send_logs:
                // The dialog stays up until LogUtil calls OnLogsUploaded on this listener.
                showProgressDialog(R.string.wait);
                LogUtil.uploadLogs(this);
                break;
            case R.id.item_edit_account:
                Intent intent = new Intent(this, AccountInfoActivity.class);
                startActivity(intent);
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    /**
     * The alert is sent first, using the credentials that are still stored, and their removal is
     * deferred by 500 ms on a Handler for the calling thread. A null credential puts a null
     * username into the message.
     */
    private void logout() {
        // Send alert
        AccountCredential creds = CcPrefUtil.getCredentials();
        String snaId = CcPrefUtil.getSnaId();
        String msg;
        if (!TextUtils.isEmpty(snaId)) {
            msg = getString(R.string.alert_msg_logout, snaId, creds != null ? creds.userName : null);
        } else {
            msg = getString(R.string.alert_msg_logout_only_user, creds != null ? creds.userName : null);
        }
        AlarmUtil.sendAlarm(this, getString(R.string.alert_title_logout) + " " + getString(R.string.app_name),
                msg, 1, 3, null, null, null);

        // Clear credentials and return to login after a short delay
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Saving null removes the session, so a later onCreate here redirects to login.
                CcPrefUtil.saveCredentials(null);
                finish();
                LoginActivity.startMe(MainActivityBase.this);
            }
        }, 500);
    }

    /**
     * Keeps the fragment so that hideProgressDialog can dismiss it; it is shown under the tag
     * progress_dialog.
     */
    public void showProgressDialog(int resId) {
        mProgressDialog = ProgressDialogFragment.newInstance(getString(resId));
        mProgressDialog.show(getSupportFragmentManager(), "progress_dialog");
    }

    public void hideProgressDialog() {
        if (mProgressDialog != null) {
            // dismissAllowingStateLoss lets the dialog close even if the upload finishes after the
            // activity state has been saved. The field is then nulled, so repeated calls do
            // nothing.
            mProgressDialog.dismissAllowingStateLoss();
            mProgressDialog = null;
        }
    }

    @Override
    public void OnLogsUploaded() {
        hideProgressDialog();
    }
}
