/*
 * Launches an external app configured with two sensors, once per activity instance. On the first
 * onStart it finds the "shimmer-up" and "shimmer-down" sensors from getSensors(). It writes their
 * MACs into a Sirona object built from the stored Config and serializes that as XML to external
 * storage. It then starts FileWatcherService with the patient token from the launching intent and
 * opens the app's launch intent. mSironaStarted survives recreation, so later onStart calls show a
 * dialog instead, and dismissing that dialog reports a cancelled result.
 */
package com.bratevik.tkalib.ui.activities;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.widget.Toast;

import com.bratevik.cpm.lib.BaseActivity;
import com.bratevik.cpm.lib.model.Sensor;
import com.bratevik.tkalib.io.model.Config;
import com.bratevik.tkalib.io.model.Sirona;
import com.bratevik.tkalib.services.FileWatcherService;
import com.bratevik.tkalib.utils.PrefUtils;

import java.io.File;
import java.util.List;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

import timber.log.Timber;

public class MainActivity extends BaseActivity implements NotifyChargeDialogFragment.OnNotifyChargeDialogListener {
    private static final String EXTRA_SIRONA_STARTED = "extra_sirona_started";
    public static final String SIRONA_PACKAGE = "com.shimmerresearch.sironalite";
    private static final String SIRONA_CONFIG_FILE_NAME = "sironaconf.xml";
    /**
     * Becomes true only after the app is launched; saved in onSaveInstanceState and restored in
     * onCreate so that a recreated activity does not launch it again.
     */
    private boolean mSironaStarted = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Timber.d("onCreate");
        // False on a fresh launch, where the bundle is null, and when the key is absent.
        mSironaStarted = savedInstanceState != null && savedInstanceState.getBoolean(EXTRA_SIRONA_STARTED);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Timber.d("onStart");
        if (!mSironaStarted) {
            List<Sensor> sensors = getSensors();
            Sensor sensorUp = null;
            Sensor sensorDown = null;
            // Manufacturer matching ignores case, and if several sensors carry the same
            // manufacturer the last one in the list wins.
            for (Sensor sensor : sensors) {
                if (sensor.getManufacturer().equalsIgnoreCase("shimmer-up")) {
                    sensorUp = sensor;
                }
                if (sensor.getManufacturer().equalsIgnoreCase("shimmer-down")) {
                    sensorDown = sensor;
                }
            }

            String shimmerDown = sensorDown != null ? sensorDown.getMac() : null;
            String shimmerUp = sensorUp != null ? sensorUp.getMac() : null;

            // TextUtils.isEmpty treats null and "" alike, so a missing sensor and a sensor with an
            // empty MAC both end in the "no sensors" branch.
            if (!TextUtils.isEmpty(shimmerDown) && !TextUtils.isEmpty(shimmerUp)) {
                Timber.d("sensors: " + shimmerUp + ", " + shimmerDown);
                PackageManager packageManager = getPackageManager();
                // Android returns null here when the package is not installed or has no launchable
                // activity.
                Intent launchSironaIntent = packageManager.getLaunchIntentForPackage(SIRONA_PACKAGE);
                if (launchSironaIntent == null) {
                    Toast.makeText(this, "SIRONA APPLICATION NOT INSTALLED", Toast.LENGTH_LONG).show();
                    Timber.d("SIRONA APPLICATION NOT INSTALLED");
                    finish();
                } else {
                    // getConfig never returns null; it falls back to a default Config, so the XML
                    // is always built from something.
                    Config config = PrefUtils.getConfig(this);
                    Sirona sirona = new Sirona(config);
                    // The "down" sensor fills the lower socket and the "up" sensor fills the upper
                    // one.
                    sirona.configuration.lowerSocketId = shimmerDown;
                    sirona.configuration.upperSocketId = shimmerUp;
                    Serializer serializer = new Persister();
                    File file = new File(Environment.getExternalStorageDirectory(), SIRONA_CONFIG_FILE_NAME);
                    // A failed write shows a toast and finishes the activity without launching the app.
                    try {
                        serializer.write(sirona, file);
                    } catch (Exception e) {
                        Timber.e(e, "Can't write sirona config");
                        Toast.makeText(this, "CAN'T WRITE SIRONA CONFIG", Toast.LENGTH_LONG).show();
                        finish();
                        return;
                    }
                    Intent intent = getIntent();
                    // The patient token as the chooser sends it; null when the intent carries none.
                    String patientToken = intent.getStringExtra("com.bratevik.libcommon.KEY_PATIENT_TOKEN");
                    // The watcher is started before the app is launched, and only once the config
                    // file has been written.
                    FileWatcherService.start(this, patientToken);
                    Timber.d("launching sirona");
                    startActivity(launchSironaIntent);
                    // Set after startActivity so that the next onStart, when the user comes back,
                    // takes the dialog branch instead of relaunching.
                    mSironaStarted = true;
                }
            } else {
                Toast.makeText(this, "NO SENSORS SPECIFIED", Toast.LENGTH_LONG).show();
                Timber.d("NO SENSORS SPECIFIED");
                finish();
            }
        } else {
            // The tag lookup keeps a second dialog from stacking when onStart runs again while one
            // is already showing, for example after recreation.
            if (getFragmentManager().findFragmentByTag("NotifyChargeDialogFragment") == null) {
                NotifyChargeDialogFragment dialog = new NotifyChargeDialogFragment();
                dialog.show(getFragmentManager(), "NotifyChargeDialogFragment");
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Timber.d("onResume");
    }

    @Override
    protected void onPause() {
        super.onPause();
        Timber.d("onPause");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Timber.d("onStop");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Timber.d("onDestroy");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(EXTRA_SIRONA_STARTED, mSironaStarted);
    }

    @Override
    public void onDialogDismissed() {
        // Closing the charge dialog ends the flow through onResultCanceled.
        onResultCanceled();
    }
}
