/*
 * History screen for one patient's measurements. startActivity packs a patient token, measurement
 * type, subtype and mode into an intent, and onCreate reads them to add either a daily history
 * fragment or a measurement history fragment to content_container. A fragment is created only when
 * none is attached yet, so a recreated activity keeps its restored one. While resumed, a local
 * broadcast for a server-host or default-credential change closes the screen, and onResume also
 * closes it if either change flag is already set. The logout timeout just finishes this screen.
 */
package com.bratevik.carecontrol.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.bratevik.carecontrol.R;
import com.bratevik.carecontrol.ui.fragment.DailyHistoryFragment;
import com.bratevik.carecontrol.ui.fragment.MeasurementsHistoryFragment;
import com.bratevik.carecontrol.ui.widget.MainLayout;
import com.bratevik.carecontrol.utils.CcPrefUtil;

public class MeasurementsHistoryActivity extends UserActionsActivity {

    /**
     * Values for EXTRA_MODE. Anything other than MODE_DAILY, including a missing extra, shows the
     * default history.
     */
    public static final int MODE_DEFAULT = 0;
    public static final int MODE_DAILY = 1;
    private static final String EXTRA_PATIENT_TOKEN = "extra_patient_token";
    private static final String EXTRA_MEASUREMENT_TYPE = "extra_measurement_type";
    private static final String EXTRA_MEASUREMENT_SUBTYPE = "extra_measurement_subtype";
    public static final String EXTRA_MODE = "extra_mode";

    /**
     * Closes the screen on either registered action; it is registered in onResume and removed in
     * onPause.
     */
    private BroadcastReceiver mOnConfigChanged = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    /**
     * Makes the toolbar navigation icon act like the Back key.
     */
    private View.OnClickListener mOnNavigationClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onBackPressed();
        }
    };

    /**
     * Takes an Activity because it starts for a result with request code 2. For example,
     * MODE_DAILY opens DailyHistoryFragment whatever type and subtype are passed, and that
     * fragment receives only the patient token.
     */
    public static void startActivity(Activity context, String patientToken, int measurementType, String measurementSubtype, int mode) {
        Intent intent = new Intent(context, MeasurementsHistoryActivity.class);
        intent.putExtra(EXTRA_PATIENT_TOKEN, patientToken);
        intent.putExtra(EXTRA_MEASUREMENT_TYPE, measurementType);
        intent.putExtra(EXTRA_MEASUREMENT_SUBTYPE, measurementSubtype);
        intent.putExtra(EXTRA_MODE, mode);
        context.startActivityForResult(intent, 2);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_measurements);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white);
        }
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        if (toolbar != null) {
            toolbar.setNavigationOnClickListener(mOnNavigationClick);
        }

        Intent intent = getIntent();
        String patientToken = intent.getStringExtra(EXTRA_PATIENT_TOKEN);
        // A missing type defaults to 0.
        int measurementType = intent.getIntExtra(EXTRA_MEASUREMENT_TYPE, 0);
        String measurementSubtype = intent.getStringExtra(EXTRA_MEASUREMENT_SUBTYPE);

        // On recreation the fragment manager has already restored the fragment, so adding another
        // would stack a second copy in the container.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_container);
        if (fragment == null) {
            if (getIntent().getIntExtra(EXTRA_MODE, MODE_DEFAULT) == MODE_DAILY) {
                fragment = DailyHistoryFragment.newInstance(patientToken);
            } else {
                fragment = MeasurementsHistoryFragment.newInstance(patientToken, measurementType, measurementSubtype);
            }
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.content_container, fragment)
                    .commit();
        }
    }

    /**
     * Inactivity only closes this screen here; it does not log out as MainActivityBase does.
     */
    @Override
    protected void onLogoutTimeoutExpired() {
        finish();
    }

    @Override
    @NonNull
    protected MainLayout getMainLayout() {
        return (MainLayout) findViewById(R.id.layout_main);
    }

    @Override
    protected void onStop() {
        View mainLayout = findViewById(R.id.layout_main);
        // The instanceof check also covers a null result from findViewById.
        if (mainLayout instanceof MainLayout) {
            ((MainLayout) mainLayout).removeUserActivityListener();
        }

        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Catches changes made while the screen was paused, when the receiver was not registered;
        // the flags are left set here.
        if (CcPrefUtil.isDefaultCredentialsChanged() || CcPrefUtil.isServerHostChanged()) {
            finish();
        }

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action_server_host_changed");
        intentFilter.addAction("action_default_credentials_changed");
        // Registration still happens after finish is requested, and the onPause that follows
        // removes it.
        LocalBroadcastManager.getInstance(this).registerReceiver(mOnConfigChanged, intentFilter);
    }

    @Override
    protected void onPause() {
        super.onPause();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(mOnConfigChanged);
    }
}
