/*
 * Lets the user pick a Bluetooth LE sensor for one requested measurement type, connect to it, take
 * one reading and hand that reading back to the caller as the activity result. A caller starts it
 * with a measurement type and a display name. onCreate builds the device list and a scanner for
 * that type, and onResume starts scanning and registers the GATT broadcast receiver. Tapping a
 * device stops the scan, binds BluetoothLeService and starts a read timeout; the service
 * connection then connects to the device. The receiver finds the chosen service and
 * characteristic, reads it or enables notifications, parses the data that arrives by measurement
 * type, sets the result and finishes two seconds later.
 */
package com.bratevik.mdplib.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bratevik.mdplib.R;
import com.bratevik.mdplib.bluetooth.BleScanner;
import com.bratevik.mdplib.gattattributes.BPGattAttributes;
import com.bratevik.mdplib.gattattributes.GlucoseGattAttributes;
import com.bratevik.mdplib.gattattributes.HRGattAttributes;
import com.bratevik.mdplib.gattattributes.SpO2GattAttributes;
import com.bratevik.mdplib.gattattributes.TemperatureGattAttributes;
import com.bratevik.mdplib.model.BleDevice;
import com.bratevik.mdplib.services.BluetoothLeService;
import com.bratevik.mdplib.ui.adapters.SensorsListAdapter;
import com.bratevik.mdplib.utils.IntentUtils;
import com.bratevik.mdplib.utils.PrefsUtil;

import java.util.List;
import java.util.UUID;

import timber.log.Timber;

/**
 * Bluetooth LE classes such as BluetoothManager and BluetoothGatt first appeared at API level 18,
 * so lint is told to check the class against that level.
 */
@TargetApi(18)
public class DeviceChooserActivity extends Activity {

    /**
     * Intent extra keys. The type string configures the scanner and later picks the parser by
     * substring match, so it must not be null.
     */
    public static final String EXTRAS_MEASUREMENT_TYPE = "MEASUREMENT TYPE";
    public static final String EXTRAS_MEASUREMENT_NAME = "MEASUREMENT NAME";

    /**
     * The caller receives the result in its onActivityResult under requestCode. The result data
     * holds MTYPE, MEASUREMENT and SENSOR_MAC extras, set in returnIntent.
     */
    public static void startActivityForResult(Activity context, String measurementType,
                                              String measurementName, int requestCode) {
        Intent intent = new Intent(context, DeviceChooserActivity.class);
        intent.putExtra(EXTRAS_MEASUREMENT_TYPE, measurementType);
        intent.putExtra(EXTRAS_MEASUREMENT_NAME, measurementName);
        context.startActivityForResult(intent, requestCode);
    }

    /**
     * Null until onServiceConnected runs, and cleared again in onServiceDisconnected and
     * onDestroy. The receiver branches that use it assume a binding has already been made.
     */
    private BluetoothLeService mBluetoothLeService;
    /**
     * The characteristic most recently armed for reading or notification. Before a new one is
     * armed, notifications on this one are switched off.
     */
    private BluetoothGattCharacteristic mNotifyCharacteristic;
    private List<BluetoothGattCharacteristic> gattCharacteristics;
    private List<BluetoothGattService> gattServices;
    private SensorsListAdapter mAdapter;
    private ListView mListView;
    /**
     * The device the user tapped; null until then. Its service UUID and characteristic UUID
     * strings are matched against the services discovered after connecting.
     */
    private BleDevice mBleDevice;
    /**
     * Set and cleared by the connected and disconnected broadcasts. onDestroy calls disconnect and
     * close only while it is true.
     */
    private boolean mConnected = false;
    private View mProgress;
    private BleScanner mBleScanner;
    private String mMeasurementType, mMeasurementName;
    /**
     * Request code of the system enable-Bluetooth prompt, matched in onActivityResult.
     */
    private static final int REQUEST_ENABLE_BT = 1;
    /**
     * Created during field initialisation on the main thread, so the timeout and the delayed
     * finish both run there.
     */
    private Handler mHandler = new Handler();

    /**
     * Posted only after a tap, so mBleDevice is set when this runs. If no data broadcast cancels
     * it first, it reports a failure with type code 0 and the timeout message, then closes the
     * activity.
     */
    private Runnable mReadTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            returnIntent(false, 0, getString(R.string.msg_reading_timeout_expired), mBleDevice.getAddress());
            finish();
        }
    };

    /**
     * Scanner callbacks. Changes to views and the adapter are wrapped in runOnUiThread, so they
     * run on the main thread whichever thread the scanner calls from.
     */
    private BleScanner.OnBleScannerEventsListener mOnScanListener = new
            BleScanner.OnBleScannerEventsListener() {
                @Override
                public void onStartScan() {
                    Timber.i("onStartScan");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mProgress.setVisibility(View.VISIBLE);
                        }
                    });
                }

                @Override
                public void onStopScan() {
                    Timber.i("onStopScan");
                }

                @Override
                public void onDeviceFound(BluetoothDevice device, int rssi, String uuid,
                                          String action) {
                    Timber.i("onDeviceFound device: " + device + ", rssi: " + rssi +
                            ", uuid: " + uuid + ", action: " + action);
                    // The scanner's uuid argument becomes the service UUID and its action argument
                    // becomes the characteristic UUID. Both are later compared with
                    // UUID.toString(), the lower-case hyphenated form, so they must use that exact
                    // format to match.
                    final BleDevice bleDevice = new BleDevice();
                    bleDevice.setAddress(device.getAddress());
                    bleDevice.setCharUuid(action);
                    bleDevice.setName(device.getName());
                    bleDevice.setRssi(rssi);
                    bleDevice.setUuid(uuid);
                    Timber.i("device " + bleDevice.toString());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mAdapter.addItem(bleDevice);
                        }
                    });
                }

                @Override
                public void onTimeout() {
                    Timber.i("onTimeout");
                }
            };

    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView
            .OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            mBleDevice = mAdapter.getItem(position);
            // The scan is stopped before connecting, and the adapter is disabled while this device
            // is being used.
            mBleScanner.stopScan();
            mAdapter.setEnabled(false);
            Timber.i("try and connect to: " + mBleDevice.getAddress());
            Intent gattServiceIntent = new Intent(DeviceChooserActivity.this, BluetoothLeService.class);
            // BIND_AUTO_CREATE creates the service if it is not running. The connection continues
            // in mServiceConnection, which connects to the address of mBleDevice.
            bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);

            // startup read timeout timer
            mHandler.postDelayed(mReadTimeoutRunnable, PrefsUtil.getReadTimeout(DeviceChooserActivity.this) * 1000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without BLE support the activity shows a toast and finishes before the layout or scanner
        // exists. A finish() call inside onCreate goes straight to onDestroy, which is why
        // onDestroy checks mBleScanner for null.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            String msg = getString(R.string.ble_not_supported);
            Timber.i("onCreate " + msg);
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
            finish();
        } else {
            setContentView(R.layout.activity_device_chooser);

            mListView = (ListView) findViewById(android.R.id.list);
            mProgress = findViewById(R.id.progress);

            // These extras come from startActivityForResult above. The receiver calls contains()
            // on mMeasurementType, so launching without the type extra would fail there.
            Intent intent = getIntent();
            mMeasurementType = intent.getStringExtra(EXTRAS_MEASUREMENT_TYPE);
            mMeasurementName = intent.getStringExtra(EXTRAS_MEASUREMENT_NAME);
            Timber.i("onCreate measurementType: " + mMeasurementType);

            mAdapter = new SensorsListAdapter(this);
            mListView.setAdapter(mAdapter);
            mListView.setOnItemClickListener(mOnItemClickListener);
            // The scanner is built from the measurement type, and its results arrive through
            // mOnScanListener.
            mBleScanner = new BleScanner(mMeasurementType);
            mBleScanner.setListener(mOnScanListener);

            ((TextView) findViewById(R.id.text)).setText(getString(R.string.directions, mMeasurementName));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Bluetooth is checked every time the activity resumes. When it is off, the system prompt
        // is launched, but the scan is still started here. Returning from the prompt resumes the
        // activity again, which restarts the scan.
        checkBluetoothEnabled();
        mBleScanner.startScan();
        // Only broadcasters that hold this permission are delivered to the receiver. The
        // registration is paired with the unregister in onPause, so broadcasts sent while the
        // activity is paused are not received.
        registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter(), "com.bratevik.permission.GENERAL", null);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mBleScanner.stopScan();
        // This must stay paired with the register call in onResume. Unregistering a receiver that
        // is not registered throws an IllegalArgumentException.
        unregisterReceiver(mGattUpdateReceiver);
    }

    /**
     * Only launches the system prompt. The outcome is handled in onActivityResult.
     */
    private void checkBluetoothEnabled() {
        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();
        if (!mBluetoothAdapter.isEnabled()) {
            Timber.i("send user to enable bluetooth");
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Timber.i("enter onActivityResult");
        // If the user declines to turn Bluetooth on, the chooser closes. No result has been set at
        // that point, so the caller gets the default RESULT_CANCELED with no data.
        if (requestCode == REQUEST_ENABLE_BT && resultCode == Activity.RESULT_CANCELED) {
            Timber.i("Bluetooth not enabled. finish activity");
            finish();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {

        // The timeout is removed first so that it cannot fire on a destroyed activity and set a
        // result there.
        mHandler.removeCallbacks(mReadTimeoutRunnable);

        super.onDestroy();
        if (mBleScanner != null) {
            mBleScanner.stopScan();
            mBleScanner = null;
        }
        Timber.i("enter onDestroy, disconnect and close: " +
                (mBleDevice != null ? mBleDevice.getAddress() : "null"));
        // The order is disconnect, then unbind, then close. The field still holds the service
        // reference after unbinding, which close needs, and it is nulled last.
        if (mConnected && mBluetoothLeService != null)
            mBluetoothLeService.disconnect();
        if (mBluetoothLeService != null)
            unbindService(mServiceConnection);
        if (mConnected && mBluetoothLeService != null) mBluetoothLeService.close();
        mConnected = false;
        mBluetoothLeService = null;
    }

    /**
     * These action strings must be exactly the ones BluetoothLeService broadcasts. The method is
     * static because it uses no instance state.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        Timber.i("enter makeGattUpdateIntentFilter");
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
        return intentFilter;
    }

    /**
     * Carries the connection through its stages: connected, services discovered, then data
     * available. mBleDevice and mBluetoothLeService are set before these broadcasts arrive,
     * because they follow from the tap and the bind.
     */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            Timber.i("mGattUpdateReceiver action: " + action);
            if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
                // The connected flag decides whether onDestroy disconnects and closes.
                // invalidateOptionsMenu asks for the options menu to be rebuilt.
                mConnected = true;
                if (mMeasurementType.contains("PE802")) {
                    Timber.i("found PE802 on ACTION_GATT_CONNECTED");
                }
                Timber.i("..........GATT connection completed");
                invalidateOptionsMenu();
            } else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
                mConnected = false;
                Timber.i(".........GATT disconnected");
                invalidateOptionsMenu();
            } else if ("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED"
                    .equals(action)) {
                // When the measurement type contains this marker, secureConnection runs before the
                // service lookup below.
                if (mMeasurementType.contains("PebbleBee")) {
                    Timber.i("security connection - must be a PebbleBee");
                    mBluetoothLeService.secureConnection("PebbleBee");
                }
                Timber.i("GATT Services Discovered");
                Timber.i(".........check that the required service is available");
                if (mMeasurementType.contains("PE802")) {
                    Timber.i("found PE802 on ACTION_GATT_SERVICES_DISCOVERED");
                }
                // Each discovered service UUID is compared as a string with mBleDevice's service
                // UUID. Inside a matching service, each characteristic UUID is compared with the
                // stored characteristic UUID.
                gattServices = mBluetoothLeService.getSupportedGattServices();
                Timber.i("gattServices: " + String.valueOf(gattServices));
                boolean found = false;
                for (BluetoothGattService gattService : gattServices) {
                    Timber.i("loop thru GATT services: " + gattService + "==" + mBleDevice.getUuid());
                    if (gattService.getUuid().toString().equals(mBleDevice.getUuid())) {
                        Timber.i("GATT Services Discovered: " + mBleDevice.getUuid());
                        gattCharacteristics = gattService.getCharacteristics();
                        for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                            Timber.i("loop thru GATT Characteristic: " + gattCharacteristic + "==" + mBleDevice.getCharUuid());
                            UUID uuid = gattCharacteristic.getUuid();
                            if (uuid.toString().equals(mBleDevice.getCharUuid())) {
                                Timber.i("GATT Characteristic Available: " + mBleDevice.getCharUuid());
                                // Any characteristic armed earlier is disarmed first, so at most
                                // one characteristic has notifications enabled from here.
                                if (mNotifyCharacteristic != null) {
                                    Timber.i("active mNotifyCharacteristic, turn it off");
                                    mBluetoothLeService.setCharacteristicNotification(
                                            mNotifyCharacteristic, false);
                                    mNotifyCharacteristic = null;
                                }
                                // The property bits are tested one by one, not as alternatives.
                                // For example, properties 0x12 contain READ (0x02) and NOTIFY
                                // (0x10), so the value is read once and notifications are also
                                // enabled. In every branch, mNotifyCharacteristic ends up pointing
                                // at this characteristic.
                                final int charaProp = gattCharacteristic.getProperties();
                                if ((charaProp & BluetoothGattCharacteristic.PROPERTY_READ) > 0) {
                                    mNotifyCharacteristic = gattCharacteristic;
                                    mBluetoothLeService.readCharacteristic(gattCharacteristic);
                                    Timber.i("selected characteristic supports Read: " + charaProp + " " + BluetoothGattCharacteristic.PROPERTY_READ);
                                }
                                if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
                                    mNotifyCharacteristic = gattCharacteristic;
                                    mBluetoothLeService.setCharacteristicNotification(
                                            gattCharacteristic, true);
                                    Timber.i("selected characteristic supports Notify: " + charaProp + " " + BluetoothGattCharacteristic.PROPERTY_NOTIFY);
                                }
                                if ((charaProp & BluetoothGattCharacteristic.PROPERTY_INDICATE) > 0) {
                                    mNotifyCharacteristic = gattCharacteristic;
                                    mBluetoothLeService.setCharacteristicNotification(
                                            gattCharacteristic, true);
                                    Timber.i("selected characteristic supports Indicate: " + charaProp + " " + BluetoothGattCharacteristic.PROPERTY_INDICATE);
                                }
                                if ((charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0) {
                                    mNotifyCharacteristic = gattCharacteristic;
                                    mBluetoothLeService.setCharacteristicNotification(
                                            gattCharacteristic, true);
                                    Timber.i("selected characteristic supports Write: " + charaProp + " " + BluetoothGattCharacteristic.PROPERTY_WRITE);
                                }
                                if ((charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0) {
                                    mNotifyCharacteristic = gattCharacteristic;
                                    mBluetoothLeService.setCharacteristicNotification(
                                            gattCharacteristic, true);
                                    Timber.i("selected characteristic supports Write: " + charaProp + " " + BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE);
                                }
                                // break exits only the characteristic loop. The outer loop still
                                // visits the remaining services.
                                found = true;
                                break;
                            }
                        }
                    }
                }
                // The outcome is only logged. When nothing matched, only the read timeout ends the
                // activity.
                if (found) {
                    Timber.i("GATT Services and Attribute found, wait for ACTION_DATA_AVAILABLE");
                } else {
                    Timber.i("GATT Services or Attribute was not found");
                }

            } else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {

                // isFinishing() becomes true once finish() has run, from the delayed finish or the
                // timeout. After that, later data broadcasts are ignored.
                boolean finishing = isFinishing();
                Timber.i("..........measured data available" + " " +
                        mMeasurementType + ", isFinishing: " + finishing);
                if (!finishing) {
                    String SensorMac = intent.getStringExtra("SENSOR_MAC");
                    String data = intent.getStringExtra("com.example.bluetooth.le.EXTRA_DATA");
                    // The first matching substring wins. For example, a type containing both
                    // "Heart Rate" and "Glucose" is parsed as heart rate. If no branch matches, no
                    // result is set, but the timeout is still cancelled and the finish is still
                    // scheduled.
                    if (mMeasurementType.contains("Heart Rate"))
                        measureHeartRate(data, SensorMac);
                    else if (mMeasurementType.contains("Glucose"))
                        measureGlucose(data, SensorMac);
                    else if (mMeasurementType.contains("SpO2"))
                        measureSpO2(data, SensorMac);
                    else if (mMeasurementType.contains("Temperature"))
                        measureTemperature(data, SensorMac);
                    else if (mMeasurementType.contains("Systolic"))
                        measureBloodPressure(data, SensorMac);
                    else if (mMeasurementType.contains("Misfit"))
                        measureMisfit(data);
                    // delay the exit
                    mHandler.removeCallbacks(mReadTimeoutRunnable);
                    // Each data broadcast that arrives before finish() schedules another finish
                    // and may call setResult again. The last result set before finishing is the
                    // one the caller receives.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Timber.i("===============call finish=============");
                            finish();
                        }
                    }, 2000);
                }
            }
        }
    };

    /**
     * Receives the local binder after bindService in the item click handler, and starts the GATT
     * connection.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            Timber.i("enter onServiceConnected");
            // The cast holds only because BluetoothLeService returns its LocalBinder, which works
            // for a service in the same process.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            if (!mBluetoothLeService.initialize()) {
                Timber.e("Unable to initialize Bluetooth");
                finish();
            }
            // The outcome of the connection arrives later as broadcasts to mGattUpdateReceiver.
            mBluetoothLeService.connect(mBleDevice.getAddress());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Timber.i("enter onServiceDisconnected");
            // This runs when the service connection is lost, not when unbindService is called.
            // With the field null, onDestroy skips unbinding and closing.
            mBluetoothLeService = null;
        }
    };

    /**
     * All the measure methods follow one pattern. They parse the data, keep a copy in
     * MainActivity.BLEmeasurement, and treat any result that starts with the default text as a
     * failure. For example, "72 BPM" does not start with "xx BPM", so the result is RESULT_OK with
     * MTYPE "2".
     */
    private boolean measureHeartRate(String data, String SensorMac) {
        boolean success = false;
        Timber.i("measureHeartRate data: " + data);
        String defaultString = "xx BPM";
        String measurement = HRGattAttributes.parseMeasurement(data, defaultString);
        MainActivity.BLEmeasurement = measurement;
        if (measurement.substring(0, defaultString.length()).equals(defaultString)) {
            returnIntent(false, 2, measurement, SensorMac);
        } else {
            returnIntent(true, 2, measurement, SensorMac);
            success = true;
        }
        return success;
    }

    /**
     * Reports under type code 5. Any result starting with "xx mg/dl" is returned as
     * RESULT_CANCELED.
     */
    private boolean measureGlucose(String data, String SensorMac) {
        boolean success = false;
        Timber.i("measureGlucose: " + data);
        String defaultString = "xx mg/dl";
        String measurement = GlucoseGattAttributes.parseMeasurement(data, defaultString);
        MainActivity.BLEmeasurement = measurement;
        if (measurement.startsWith(defaultString)) {
            returnIntent(false, 5, measurement, SensorMac);
        } else {
            returnIntent(true, 5, measurement, SensorMac);
            success = true;
        }
        return success;
    }

    /**
     * Reports under type code 3. The Systolic branch in the receiver routes here.
     */
    private boolean measureBloodPressure(String data, String SensorMac) {
        boolean success = false;
        Timber.i("measureBloodPressure data: " + data);
        String defaultString = "xx mmHg";
        String measurement = BPGattAttributes.parseMeasurement(data, defaultString);
        MainActivity.BLEmeasurement = measurement;
        if (measurement.startsWith(defaultString)) {
            returnIntent(false, 3, measurement, SensorMac);
        } else {
            returnIntent(true, 3, measurement, SensorMac);
            success = true;
        }
        return success;
    }

    /**
     * Reports under type code 6. Failure is detected with the "xx%" prefix.
     */
    private boolean measureSpO2(String data, String SensorMac) {
        boolean success = false;
        Timber.i("measureSpO2 data: " + data);
        String defaultString = "xx%";
        String measurement = SpO2GattAttributes.parseMeasurement(data, defaultString);
        MainActivity.BLEmeasurement = measurement;
        if (measurement.startsWith(defaultString)) {
            returnIntent(false, 6, measurement, SensorMac);
        } else {
            returnIntent(true, 6, measurement, SensorMac);
            success = true;
        }
        return success;
    }

    /**
     * Reports under type code 1. The default text carries the unit "F".
     */
    private boolean measureTemperature(String data, String SensorMac) {
        boolean success = false;
        Timber.i("measureTemperature data: " + data);
        String defaultString = "xx F";
        String measurement = TemperatureGattAttributes.parseMeasurement(data, defaultString);
        MainActivity.BLEmeasurement = measurement;
        if (measurement.startsWith(defaultString)) {
            returnIntent(false, 1, measurement, SensorMac);
        } else {
            returnIntent(true, 1, measurement, SensorMac);
            success = true;
        }
        return success;
    }

    // checks whether any line of the sensor data mentions Misfit
    private boolean measureMisfit(String data) {
        boolean success = false;
        Timber.i("measureMisfit data: " + data);
        // Splits on the platform line separator and returns true if any single line contains the
        // marker. It calls no returnIntent, so it leaves the activity result unchanged.
        String[] lines = data.split(System.getProperty("line.separator"));
        for (String line : lines) {
            if (line.contains("Misfit")) {
                success = true;
            }
        }
        if (!success) {
            Timber.i("Misfit not found in data");
        }

        return success;
    }

    // set the result returned to our caller, with measurement type and success or failure
    private void returnIntent(boolean success, int mtype, String measurement, String SensorMac) {
        Timber.i("enter returnIntent success: " + success + ", measurement: " + measurement);

        // Create intent to deliver some kind of result data
        Intent resultIntent = new Intent(this, MainActivity.class);

        // The type code is sent as a decimal string, for example "5" for glucose, so the receiving
        // side must parse it back to an integer.
        resultIntent.putExtra("MTYPE", Integer.toString(mtype));
        // put the measurement in the extra string xx BPM or xx mg/dl
        resultIntent.putExtra("MEASUREMENT", measurement);
        resultIntent.putExtra("SENSOR_MAC", SensorMac);

        // A failed parse and the timeout both give RESULT_CANCELED, but unlike a declined
        // Bluetooth prompt they still send the extras.
        int resultCode = success ? RESULT_OK : RESULT_CANCELED;

        Timber.i("setResult: resultCode: " + resultCode + ", intent: " + IntentUtils
                .intentToString(resultIntent));

        // setResult can be called several times. Only the values in place when finish() runs are
        // delivered.
        setResult(resultCode, resultIntent);
    }

}
