/*
 * Lets a user enter or read from Bluetooth LE devices a set of vital-sign values, then hand them
 * back as one measurement bundle. initViews shows only the rows that the need checks ask for and
 * picks which read buttons appear. A read asks for exactly one measurement type, either silently
 * through BleBackgroundService2 or through DeviceChooserActivity. The value comes back either as a
 * "BLEbackgroundDone" broadcast or through onActivityResult, is parsed into the matching field,
 * and the device is unpaired. Submit checks the required fields, packs every non-empty field into
 * dataHelper and passes it to onResultOk.
 */
package com.bratevik.mdplib.ui;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.bratevik.cpm.lib.BaseActivity;
import com.bratevik.cpm.lib.MeasurementsDataHelper;
import com.bratevik.cpm.lib.model.BloodPressure;
import com.bratevik.cpm.lib.model.Glucose;
import com.bratevik.cpm.lib.model.ProviderInfo;
import com.bratevik.cpm.lib.model.ProviderMeasurements;
import com.bratevik.cpm.lib.model.Pulse;
import com.bratevik.cpm.lib.model.Sensor;
import com.bratevik.cpm.lib.model.SpO2;
import com.bratevik.cpm.lib.model.Temperature;
import com.bratevik.cpm.lib.model.Weight;
import com.bratevik.libcommon.ui.widget.AutoResizeTextView;
import com.bratevik.mdplib.R;
import com.bratevik.mdplib.services.BleBackgroundService;
import com.bratevik.mdplib.services.BleBackgroundService2;
import com.bratevik.mdplib.utils.IntentUtils;
import com.bratevik.mdplib.utils.PrefsUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import timber.log.Timber;

public class MainActivity extends BaseActivity {

    private static final int REQUEST_ENABLE_BT = 1;

    public static String BLEmeasurement;

    public static ArrayList<Sensor> mSensors = new ArrayList<>();

    /**
     * Codes shared by both result paths: the broadcast carries one as the "MTYPE" string, and the
     * chooser path uses one as its request code. BLE_TIMEOUT is handled only in the broadcast
     * path.
     */
    public static final int BLE_TIMEOUT = 0;
    public static final int BLE_TEMPERATURE = 1;
    public static final int BLE_HEART_RATE = 2;
    public static final int BLE_BLOOD_PRESSURE = 3;
    public static final int BLE_WEIGHT = 4;
    public static final int BLE_GLUCOSE = 5;
    public static final int BLE_SPO2 = 6;

    /**
     * One helper per activity instance; each submit writes provider info, the sensor MAC and the
     * measurements into this same object before passing it on.
     */
    MeasurementsDataHelper dataHelper = new MeasurementsDataHelper();

    private BluetoothAdapter mBluetoothAdapter;

    /**
     * Filled in initViews in a fixed order; alignTextSizes walks these rows to give every
     * auto-resizing label in them one shared size.
     */
    private ArrayList<TableRow> mMeasurementRows = new ArrayList<>();

    private EditText mTemperatureText;
    private EditText mPulseText;
    private EditText mBloodPressureText_1;
    private EditText mBloodPressureText_2;
    private EditText mWeightText;
    private EditText mGlucoseText;
    private EditText mSpO2Text;
    private TextView mTemperatureUnitText;
    private TextView mPulseUnitText;
    private TextView mBloodPressureUnitText;
    private TextView mWeightUnitText;
    private TextView mGlucoseUnitText;
    private TextView mSpO2UnitText;

    private Button mSubmitButton;
    private Button mCancelButton;
    private Button mReadButton;
    private Button mSilentReadButton;
    private Button mGetButton;
    private TableRow mTemperatureRow;
    private TableRow mPulseRow;
    private TableRow mBloodPressureRow;
    private TableRow mWeightRow;
    private TableRow mGlucoseRow;
    private TableRow mSpO2Row;

    /**
     * MAC of the sensor named by the most recent result, from either the broadcast or
     * onActivityResult. It stays null until a read returns, and it is submitted as is.
     */
    private String mSensorMac;

    private ViewGroup mReadBtnsView;
    private ProgressBar mProgressView;

    /**
     * Fixed unit labels, shown beside the inputs and attached to each submitted value. Nothing
     * converts the device readings into these units.
     */
    private String mTemperatureUnit = "℉";
    private String mWeightUnit = "lbs";
    private String mPulseUnit = "BPM";
    private String mBloodPressureUnit = "mmHg";
    private String mGlucoseUnit = "mg/dL";
    private String mSpO2Unit = "%";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Timber.d("onCreate entered");

        setContentView(R.layout.mdp_activity_main);

        // Views must be bound before onResume, because the receivers registered there write into
        // these fields.
        initViews();
    }

    private void initViews() {
        mTemperatureRow = (TableRow) findViewById(R.id.row_temperature);
        mWeightRow = (TableRow) findViewById(R.id.row_weight);
        mPulseRow = (TableRow) findViewById(R.id.row_pulse);
        mBloodPressureRow = (TableRow) findViewById(R.id.row_blood_pressure);
        mGlucoseRow = (TableRow) findViewById(R.id.row_glucose);
        mSpO2Row = (TableRow) findViewById(R.id.row_SpO2);

        mMeasurementRows.add(mTemperatureRow);
        mMeasurementRows.add(mWeightRow);
        mMeasurementRows.add(mPulseRow);
        mMeasurementRows.add(mBloodPressureRow);
        mMeasurementRows.add(mGlucoseRow);
        mMeasurementRows.add(mSpO2Row);

        mTemperatureText = (EditText) findViewById(R.id.etext_temperature);
        mPulseText = (EditText) findViewById(R.id.etext_pulse);
        mBloodPressureText_1 = (EditText) findViewById(R.id.etext_blood_pressure_1);
        mBloodPressureText_2 = (EditText) findViewById(R.id.etext_blood_pressure_2);
        mWeightText = (EditText) findViewById(R.id.etext_weight);
        mGlucoseText = (EditText) findViewById(R.id.etext_glucose);
        mSpO2Text = (EditText) findViewById(R.id.etext_SpO2);

        mTemperatureUnitText = (TextView) findViewById(R.id.text_temperature_unit);
        mPulseUnitText = (TextView) findViewById(R.id.text_pulse_unit);
        mBloodPressureUnitText = (TextView) findViewById(R.id.text_blood_pressure_unit);
        mWeightUnitText = (TextView) findViewById(R.id.text_weight_unit);
        mGlucoseUnitText = (TextView) findViewById(R.id.text_glucose_unit);
        mSpO2UnitText = (TextView) findViewById(R.id.text_SpO2_unit);

        mTemperatureUnitText.setText(mTemperatureUnit);
        mPulseUnitText.setText(mPulseUnit);
        mBloodPressureUnitText.setText(mBloodPressureUnit);
        mWeightUnitText.setText(mWeightUnit);
        mGlucoseUnitText.setText(mGlucoseUnit);
        mSpO2UnitText.setText(mSpO2Unit);

        mSubmitButton = (Button) findViewById(R.id.btn_submit);
        mSubmitButton.setOnClickListener(mOnSubmitClick);

        mCancelButton = (Button) findViewById(R.id.btn_cancel);
        mCancelButton.setOnClickListener(mOnCancelClick);

        mReadButton = (Button) findViewById(R.id.btn_read);
        mReadButton.setOnClickListener(mOnReadClick);

        mSilentReadButton = (Button) findViewById(R.id.btn_read_silent);
        mSilentReadButton.setOnClickListener(mOnSilentReadClick);

        mGetButton = (Button) findViewById(R.id.btn_get);
        mGetButton.setOnClickListener(mOnGetClick);

        // BLE needs API 18 (JELLY_BEAN_MR2) and the hardware feature; without both, no read button
        // is shown and only manual entry is left.
        boolean bleSupported = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            bleSupported = getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
        }

        if (bleSupported) {
            // Without a received config, both the interactive and the silent read buttons are
            // offered. Once a config exists, the single Get button replaces them, and it picks the
            // mode from a preference.
            if (!PrefsUtil.isConfigReceived()) {
                mGetButton.setVisibility(View.GONE);
                mReadButton.setVisibility(View.VISIBLE);
                mSilentReadButton.setVisibility(View.VISIBLE);
            } else {
                mGetButton.setVisibility(View.VISIBLE);
                mReadButton.setVisibility(View.GONE);
                mSilentReadButton.setVisibility(View.GONE);
            }
        } else {
            mGetButton.setVisibility(View.GONE);
            mReadButton.setVisibility(View.GONE);
            mSilentReadButton.setVisibility(View.GONE);
        }

        // Rows are only switched to visible here, never hidden, so rows not needed keep whatever
        // visibility the layout gives them.
        if (needTemperature())
            mTemperatureRow.setVisibility(View.VISIBLE);
        if (needPulse())
            mPulseRow.setVisibility(View.VISIBLE);
        if (needBloodPressure())
            mBloodPressureRow.setVisibility(View.VISIBLE);
        if (needWeight())
            mWeightRow.setVisibility(View.VISIBLE);
        if (needGlucose())
            mGlucoseRow.setVisibility(View.VISIBLE);
        if (needSpO2())
            mSpO2Row.setVisibility(View.VISIBLE);

        mReadBtnsView = (ViewGroup) findViewById(R.id.layout_read_buttons);
        mProgressView = (ProgressBar) findViewById(R.id.progress);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Receivers are registered before the status request so that the service's reply to that
        // request can be caught.
        registerReceivers();

        BleBackgroundService2.requestStatus(this);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Runs once the window has focus, so the auto-resizing labels have been laid out and their
        // fitted sizes can be compared.
        alignTextSizes();
    }

    @Override
    protected void onPause() {
        // Any read still running is stopped, and the receivers are dropped so that no later
        // broadcast touches this paused screen. Each register in onResume is matched by one
        // unregister here; unregistering a receiver twice would throw.
        cancelMeasurement();

        unregisterReceivers();

        hideProgress();

        super.onPause();
    }

    private void registerReceivers() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("BLEbackgroundDone");
        registerLocalReceiver(mBleReceiver, intentFilter);

        IntentFilter intentFilter1 = new IntentFilter();
        intentFilter1.addAction("action_response_status");
        registerLocalReceiver(mOnBackgroundServiceStatus, intentFilter1);
    }

    /**
     * From API 33, registration passes RECEIVER_NOT_EXPORTED, so broadcasts from other apps are
     * not delivered to these receivers. Older versions use the plain form.
     */
    private void registerLocalReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    private void unregisterReceivers() {
        unregisterReceiver(mBleReceiver);
        unregisterReceiver(mOnBackgroundServiceStatus);
    }

    /**
     * Handles the service's status reply. A status of 1 leaves the buttons as they are. Any other
     * value, including a missing extra (defaulting to 0), re-enables the read and submit buttons
     * that a silent read disabled.
     */
    private BroadcastReceiver mOnBackgroundServiceStatus = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int status = intent.getIntExtra("extra_status", 0);
            if (status != 1) {
                mSilentReadButton.setEnabled(true);
                mReadButton.setEnabled(true);
                mSubmitButton.setEnabled(true);
            }
        }
    };

    /**
     * Result path for silent reads. The service broadcasts the type code, a text measurement and
     * the sensor MAC; the text is stripped down to digits and written into the matching field.
     */
    private BroadcastReceiver mBleReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Progress is hidden and the device unpaired before parsing, so both happen even when
            // the measurement text fails to parse.
            hideProgress();

            String type = intent.getStringExtra("MTYPE");
            final String measurement = intent.getStringExtra("MEASUREMENT");
            mSensorMac = intent.getStringExtra("SENSOR_MAC");

            unpairDeviceIfNeeded(mSensorMac);

            Timber.i("mBleReceiver. type: " + type + ", measurement: " + measurement);

            // The type arrives as a string and is parsed outside the try block, so a non-numeric
            // "MTYPE" escapes the catch below.
            int mType = Integer.parseInt(type);

            try {
                switch (mType) {
                    // On a timeout, the measurement extra holds the message to show rather than a
                    // value. It is posted to the main looper and shown in a toast with enlarged
                    // text.
                    case BLE_TIMEOUT:
                        // show the time out toast
                        Timber.i("BLE timeout: " + measurement);
                        Handler h = new Handler(getMainLooper());
                        h.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast toast = Toast.makeText(MainActivity.this, measurement, Toast.LENGTH_SHORT);
                                LinearLayout toastLayout = (LinearLayout) toast.getView();
                                TextView toastTV = (TextView) toastLayout.getChildAt(0);
                                toastTV.setTextSize(30);
                                toast.show();
                            }
                        });
                        break;

                    case BLE_TEMPERATURE:
                        // Temperature Profile
                        float temperature = Float.parseFloat(measurement.replaceAll("\\D+", "")) / 10;
                        mTemperatureText.setText(String.valueOf(temperature));

                        Timber.i("temperature measurement value: " + temperature);
                        break;

                    case BLE_HEART_RATE:
                        // Heart Rate Profile
                        int pulse = Integer.parseInt(measurement.replaceAll("\\D+", ""));
                        Timber.i("heart rate measurement value: " + pulse);

                        mPulseText.setText(String.valueOf(pulse));
                        break;

                    case BLE_BLOOD_PRESSURE:
                        // Blood Pressure Profile
                        String[] s = measurement.split("/");
                        int systolic = Integer.parseInt(s[0].replaceAll("\\D+", ""));
                        int diastolic = Integer.parseInt(s[1].replaceAll("\\D+", ""));

                        mBloodPressureText_1.setText(String.valueOf(systolic));
                        mBloodPressureText_2.setText(String.valueOf(diastolic));

                        Timber.i("Blood pressure value : " + systolic + "/" + diastolic);
                        break;

                    case BLE_WEIGHT:
                        // Unlike the other types, digits and dots are both kept here, so "165.4
                        // lbs" parses to 165.4.
                        float weight = Float.parseFloat(measurement.replaceAll("[^\\d.]+", ""));
                        Timber.i("Weight value : " + weight);

                        mWeightText.setText(String.valueOf(weight));
                        break;

                    case BLE_GLUCOSE:
                        // Every non-digit is removed before parsing as a float, so "110 mg/dL"
                        // gives 110.0.
                        float glucose = Float.parseFloat(measurement.replaceAll("\\D+", ""));
                        mGlucoseText.setText(String.valueOf(glucose));

                        Timber.i("glucose measurement value: " + glucose);
                        break;

                    case BLE_SPO2:
                        int spo2 = Integer.parseInt(measurement.replaceAll("\\D+", ""));
                        mSpO2Text.setText(String.valueOf(spo2));

                        Timber.i("spo2 measurement value: " + spo2);
                        break;
                }
            } catch (Exception ex) {
                // A parse failure only logs; the field keeps whatever it held, which is empty
                // after clearInput.
                Timber.e(ex, "In MeasurementReceiver: No measurement from BLE device. " + ex.getMessage());
            }

            // The buttons are re-enabled on every path, including after errors, to undo the
            // disabling done by a silent read.
            mSilentReadButton.setEnabled(true);
            mReadButton.setEnabled(true);
            mSubmitButton.setEnabled(true);
        }
    };

    @Override
    public void onBackPressed() {
        // super.onBackPressed runs first and finishes the activity, then the read is cancelled.
        // onPause also cancels, so both services may be told twice.
        super.onBackPressed();
        Timber.i("onBackPressed");

        cancelMeasurement();
    }

    /**
     * Both services are stopped because a read may have been started through either of them.
     * BleBackgroundService through a static call, BleBackgroundService2 through this context.
     */
    private void cancelMeasurement() {
        BleBackgroundService.cancelExecution();
        BleBackgroundService2.stopMeasurement(MainActivity.this);
    }

    /**
     * Result path for interactive reads from DeviceChooserActivity. The request code passed in
     * getBLEmeasurement chooses the parser. The parsing rules match those in mBleReceiver, and
     * success or failure is reported in a toast.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Timber.i("enter onActivityResult. requestCode: " + Integer.toString(requestCode) + ", ResponseCode: " + Integer.toString(resultCode) + ", ResultIntent: " + IntentUtils.intentToString(data));

        hideProgress();

        if (resultCode == RESULT_OK) {
            // The parsed type is discarded; it only throws if "MTYPE" is missing or not numeric,
            // and this happens outside the try block below.
            Integer.parseInt(data.getStringExtra("MTYPE"));
            String measurement = data.getStringExtra("MEASUREMENT");
            mSensorMac = data.getStringExtra("SENSOR_MAC");

            unpairDeviceIfNeeded(mSensorMac);

            try {
                switch (requestCode) {
                    case BLE_TEMPERATURE:
                        // Temperature Profile
                        float temperature = Float.parseFloat(measurement.replaceAll("\\D+", "")) / 10;
                        mTemperatureText.setText(String.valueOf(temperature));

                        Timber.i("temperature measurement: " + measurement);
                        break;

                    case BLE_HEART_RATE:
                        // Heart Rate Profile
                        int pulse = Integer.parseInt(measurement.replaceAll("\\D+", ""));
                        mPulseText.setText(String.valueOf(pulse));

                        Timber.i("heart rate measurement: " + measurement);
                        break;

                    case BLE_BLOOD_PRESSURE:
                        // Blood Pressure Profile
                        String[] s = measurement.split("/");
                        int systolic = Integer.parseInt(s[0].replaceAll("\\D+", ""));
                        int diastolic = Integer.parseInt(s[1].replaceAll("\\D+", ""));

                        mBloodPressureText_1.setText(String.valueOf(systolic));
                        mBloodPressureText_2.setText(String.valueOf(diastolic));

                        Timber.i("BLE_BLOOD_PRESSURE: " + systolic + "/" + diastolic);
                        break;

                    case BLE_WEIGHT:
                        float weight = Float.parseFloat(measurement.replaceAll("[^\\d.]+", ""));
                        mWeightText.setText(String.valueOf(weight));

                        Timber.i("BLE_WEIGHT: " + weight);
                        break;

                    case BLE_GLUCOSE:
                        float glucose = Float.parseFloat(measurement.replaceAll("\\D+", ""));
                        mGlucoseText.setText(String.valueOf(glucose));

                        Timber.i("glucose measurement: " + measurement);
                        break;

                    case BLE_SPO2:
                        int spo2 = Integer.parseInt(measurement.replaceAll("\\D+", ""));
                        mSpO2Text.setText(String.valueOf(spo2));

                        Timber.i("spo2 measurement: " + measurement);
                        break;
                }

                // This toast is reached even when the request code matches no case.
                Toast.makeText(this, "Measurement from BLE device has been read", Toast.LENGTH_SHORT).show();

                Timber.i("Measurement from BLE device has been posted");
            } catch (Exception ex) {
                Timber.e(ex, "Can't read measurement from result" + ex.getMessage());

                Toast.makeText(this, "No measurement from BLE device", Toast.LENGTH_SHORT).show();
            }
        } else {
            Timber.i("No measurement from BLE device. Result code is not OK");

            // For a non-OK result, any "MEASUREMENT" text the chooser returned is shown as the
            // reason. The null check covers a cancelled activity, which may return no intent.
            String msg = data != null ? data.getStringExtra("MEASUREMENT") : null;
            if (TextUtils.isEmpty(msg))
                msg = "No measurement from BLE device";

            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
        }
    }


    private final View.OnClickListener mOnSubmitClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Timber.i("Submit button clicked");
            // Submit goes ahead only when every needed field is filled. The helper is then filled
            // and handed to onResultOk, defined in BaseActivity.
            if (checkInput()) {
                dataHelper.putProviderInfo(getProviderInfo());
                dataHelper.putSensorMac(mSensorMac);
                putMeasurements(dataHelper);
                onResultOk(dataHelper);
            } else {
                Toast.makeText(MainActivity.this, R.string.msg_enter_data, Toast.LENGTH_SHORT).show();
            }
        }
    };

    private final View.OnClickListener mOnCancelClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onBackPressed();
        }
    };

    private final View.OnClickListener mOnReadClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The interactive read clears all fields first, so a value left over from an earlier
            // read is never submitted with a new one.
            clearInput();
            readMeasurement(false);
            showProgress();
        }
    };

    private final View.OnClickListener mOnSilentReadClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A silent read disables the read and submit buttons until mBleReceiver or a status
            // reply other than 1 enables them again. The interactive read does not disable them.
            mSilentReadButton.setEnabled(false);
            mReadButton.setEnabled(false);
            mSubmitButton.setEnabled(false);
            clearInput();
            readMeasurement(true);
            showProgress();
        }
    };

    private final View.OnClickListener mOnGetClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Get delegates to one of the two read handlers according to the stored auto-select
            // preference, so its behavior follows those handlers exactly.
            if (PrefsUtil.isSensorAutoSelecting()) {
                mOnSilentReadClick.onClick(v);
            } else {
                mOnReadClick.onClick(v);
            }
        }
    };

    private boolean checkInput() {
        Timber.i("checkInput");
        // Each needed type must be non-empty, and blood pressure needs both boxes. A type that is
        // not needed always passes, so if nothing is needed the result is true.
        return (!needTemperature() || mTemperatureText.length() != 0) &&
                (!needPulse() || mPulseText.length() != 0) &&
                (!needBloodPressure() || (mBloodPressureText_1.length() != 0) &&
                        (mBloodPressureText_2.length() != 0)) &&
                (!needWeight() || mWeightText.length() != 0) &&
                (!needGlucose() || mGlucoseText.length() != 0) &&
                (!needSpO2() || mSpO2Text.length() != 0);
    }

    /**
     * Each non-empty field becomes a single-item list stamped with the current time and its fixed
     * unit, whether or not that type is needed. Parsing is not guarded, so text in a field that
     * does not parse throws here.
     */
    private void putMeasurements(MeasurementsDataHelper mScaMeasurement) {
        Timber.i("putMeasurements");

        if (mTemperatureText.length() > 0) {
            List<Temperature> temperatures = new ArrayList<>();
            float value = Float.parseFloat(mTemperatureText.getText().toString());
            Timber.i("temperature value: " + value);
            temperatures.add(new Temperature(System.currentTimeMillis(), mTemperatureUnit, value));
            mScaMeasurement.putTemperature(new ProviderMeasurements<>(temperatures));
        }

        if (mPulseText.length() > 0) {
            List<Pulse> pulses = new ArrayList<>();
            int value = Integer.parseInt(mPulseText.getText().toString());
            Timber.i("pulse value: " + value);
            pulses.add(new Pulse(System.currentTimeMillis(), mPulseUnit, value));
            mScaMeasurement.putPulse(new ProviderMeasurements<>(pulses));
        }

        // Blood pressure is stored only when both boxes are filled; a single filled box is dropped
        // silently.
        if ((mBloodPressureText_1.length() > 0) && (mBloodPressureText_2.length() > 0)) {
            List<BloodPressure> bloodPressures = new ArrayList<>();
            int systolic = Integer.parseInt(mBloodPressureText_1.getText().toString());
            int diastolic = Integer.parseInt(mBloodPressureText_2.getText().toString());
            Timber.i("blood pressure value: " + systolic + "/" + diastolic);
            bloodPressures.add(new BloodPressure(System.currentTimeMillis(), mBloodPressureUnit, systolic, diastolic));
            mScaMeasurement.putBloodPressure(new ProviderMeasurements<>(bloodPressures));
        }

        if (mWeightText.length() > 0) {
            List<Weight> weights = new ArrayList<>();
            float value = Float.parseFloat(mWeightText.getText().toString());
            Timber.i("weight value: " + value);
            weights.add(new Weight(System.currentTimeMillis(), mWeightUnit, value));
            mScaMeasurement.putWeight(new ProviderMeasurements<>(weights));
        }

        if (mGlucoseText.length() > 0) {
            List<Glucose> glucoses = new ArrayList<>();
            float value = Float.parseFloat(mGlucoseText.getText().toString());
            Timber.i("glucose value: " + value);
            glucoses.add(new Glucose(System.currentTimeMillis(), mGlucoseUnit, value));
            mScaMeasurement.putGlucose(new ProviderMeasurements<>(glucoses));
        }

        if (mSpO2Text.length() > 0) {
            List<SpO2> spo2s = new ArrayList<>();
            int value = Integer.parseInt(mSpO2Text.getText().toString());
            Timber.i("spo2 value: " + value);
            spo2s.add(new SpO2(System.currentTimeMillis(), mSpO2Unit, value));
            mScaMeasurement.putSpO2(new ProviderMeasurements<>(spo2s));
        }
    }

    private ProviderInfo getProviderInfo() {
        return new ProviderInfo("ManualDataProvider");
    }

    /**
     * For the silent read, the GATT-style measurement name goes to BleBackgroundService2.
     * Otherwise it goes to DeviceChooserActivity with the BLE_* constant as request code, so the
     * reply reaches onActivityResult. Glucose matches by contains, the other types by exact
     * equality, and an unknown name does nothing.
     */
    private void getBLEmeasurement(String measurement, boolean silentRead) {
        Timber.i("enter getBLEmeasurement " + measurement + ", silent: " + silentRead);
        if (measurement.contains("glucose")) {
            if (silentRead) {
                BleBackgroundService2.readMeasurement(this, "Glucose Measurement");
            } else {
                DeviceChooserActivity.startActivityForResult(this, "Glucose Measurement", measurement, BLE_GLUCOSE);
            }
        } else if (measurement.equals("temperature")) {
            if (silentRead) {
                BleBackgroundService2.readMeasurement(this, "Temperature Measurement");
            } else {
                DeviceChooserActivity.startActivityForResult(this, "Temperature Measurement", measurement, BLE_TEMPERATURE);
            }
        } else if (measurement.equals("blood pressure")) {
            if (silentRead) {
                // Blood pressure is requested under the "Systolic Measurement" name; the diastolic
                // value comes back in the same "/"-separated reply.
                BleBackgroundService2.readMeasurement(this, "Systolic Measurement");
            } else {
                DeviceChooserActivity.startActivityForResult(this, "Systolic Measurement", measurement, BLE_BLOOD_PRESSURE);
            }
        } else if (measurement.equals("weight")) {
            if (silentRead) {
                BleBackgroundService2.readMeasurement(this, "Weight Measurement");
            } else {
                DeviceChooserActivity.startActivityForResult(this, "Weight Measurement", measurement, BLE_WEIGHT);
            }
        } else if (measurement.equals("heart rate")) {
            if (silentRead) {
                BleBackgroundService2.readMeasurement(this, "Heart Rate Measurement");
            } else {
                DeviceChooserActivity.startActivityForResult(this, "Heart Rate Measurement", measurement, BLE_HEART_RATE);
            }
        } else if (measurement.equals("SpO2")) {
            if (silentRead) {
                BleBackgroundService2.readMeasurement(this, "SpO2 Measurement");
            } else {
                DeviceChooserActivity.startActivityForResult(this, "SpO2 Measurement", measurement, BLE_SPO2);
            }
        }
    }

    /**
     * Only one type is read per click: the first needed type, in the order temperature, pulse,
     * blood pressure, weight, glucose, SpO2. For example, if temperature and weight are both
     * needed, only temperature is read, and the next click asks for temperature again.
     */
    private void readMeasurement(boolean silentRead) {
        String message = null;
        if (needTemperature()) {
            message = "get temperature from BLE device";
            getBLEmeasurement("temperature", silentRead);
        } else if (needPulse()) {
            message = "get heart rate from BLE device";
            getBLEmeasurement("heart rate", silentRead);
        } else if (needBloodPressure()) {
            message = "get the blood pressure from the BLE device";
            getBLEmeasurement("blood pressure", silentRead);
        } else if (needWeight()) {
            message = "get the weight from the BLE device";
            getBLEmeasurement("weight", silentRead);
        } else if (needGlucose()) {
            message = "get glucose from BLE device";
            getBLEmeasurement("glucose", silentRead);
        } else if (needSpO2()) {
            message = "get spo2 from BLE device";
            getBLEmeasurement("SpO2", silentRead);
        }

        // A null message means no type is needed; no read was started and nothing is shown. The
        // progress view that the click handler shows next still appears.
        if (message != null) {
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
            Timber.i(message);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        Timber.i("onDestroy");
    }

    /**
     * Two passes over the rows. The first finds the smallest current size among the
     * AutoResizeTextView children, using -1 for "none yet". The second applies that size to all of
     * them. For example, sizes of 24px and 18px leave every label at 18px.
     */
    private void alignTextSizes() {
        float minTextSize = -1;
        for (TableRow row : mMeasurementRows) {
            for (int i = 0; i < row.getChildCount(); i++) {
                View view = row.getChildAt(i);
                if (view instanceof AutoResizeTextView) {
                    float textSize = ((AutoResizeTextView) view).getTextSize();
                    if (minTextSize < 0 || textSize < minTextSize) {
                        minTextSize = textSize;
                    }

                }
            }
        }
        for (TableRow row : mMeasurementRows) {
            for (int i = 0; i < row.getChildCount(); i++) {
                View view = row.getChildAt(i);
                if (view instanceof AutoResizeTextView) {
                    ((AutoResizeTextView) view).setTextSize(TypedValue.COMPLEX_UNIT_PX, minTextSize);
                }
            }
        }
    }

    /**
     * Blood pressure has two boxes, so both are cleared along with the other fields.
     */
    private void clearInput() {
        mTemperatureText.getText().clear();
        mPulseText.getText().clear();
        mWeightText.getText().clear();
        mBloodPressureText_1.getText().clear();
        mBloodPressureText_2.getText().clear();
        mGlucoseText.getText().clear();
        mSpO2Text.getText().clear();

    }

    /**
     * The read buttons and the spinner swap places. The spinner is hidden again by either result
     * path and by onPause.
     */
    private void showProgress() {
        mReadBtnsView.setVisibility(View.GONE);
        mProgressView.setVisibility(View.VISIBLE);
    }

    private void hideProgress() {
        mReadBtnsView.setVisibility(View.VISIBLE);
        mProgressView.setVisibility(View.GONE);
    }

    /*
    Trying to unpair in reflectible way
     */
    private void unpairDeviceIfNeeded(String address) {
        // Each bonded device is compared with the given MAC by exact, case-sensitive string match.
        // A null or unknown address matches nothing, and nothing is removed.
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> bondedDevices = bluetoothAdapter.getBondedDevices();
        for (BluetoothDevice bondedDevice : bondedDevices) {
            if (bondedDevice.getAddress().equals(address)) {
                Timber.i("[unpairDeviceIfNeeded] Trying to unpair device address: " + address);
                unpairDevice(bondedDevice);
            }
        }
    }

    private void unpairDevice(BluetoothDevice device) {
        try {
            // removeBond is not part of the public BluetoothDevice API, so it is found and called
            // by reflection. Any failure, including the method being absent, is logged, and the
            // result paths continue.
            Method m = device.getClass().getMethod("removeBond", (Class[]) null);
            m.invoke(device, (Object[]) null);
        } catch (Exception e) {
            e.printStackTrace();
            String message = e.getMessage();
            Timber.e("[unpairDevice] Exception: " + (TextUtils.isEmpty(message) ? e : message));
        }
    }

}
