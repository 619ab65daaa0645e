/*
 * Runs one Bluetooth LE measurement session on its own thread, in two phases. First it scans for a
 * device that matches the measurement type. If one is found, it binds to BluetoothLeService,
 * connects, and waits for GATT broadcasts, which GattReceiver turns into service discovery,
 * characteristic setup and finally one parsed reading. The worker loop and the callbacks, which
 * run on the main thread, coordinate through mScanInProgress, mMeasurementDone and mStatus. Every
 * outcome, good or failed, leaves as a package-local broadcast built by returnIntent. Progress
 * toasts are posted to the main looper, and cleanup undoes only the steps that actually happened.
 */
package com.bratevik.mdplib.services;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bratevik.mdplib.R;
import com.bratevik.mdplib.bluetooth.BleScanner;
import com.bratevik.mdplib.gattattributes.BPGattAttributes;
import com.bratevik.mdplib.gattattributes.GlucoseGattAttributes;
import com.bratevik.mdplib.gattattributes.HRGattAttributes;
import com.bratevik.mdplib.gattattributes.SpO2GattAttributes;
import com.bratevik.mdplib.gattattributes.TemperatureGattAttributes;
import com.bratevik.mdplib.utils.PrefsUtil;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import timber.log.Timber;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
class ReadMeasurementThread extends Thread {
    /**
     * Interval between repeated scan toasts: 5000 ms. The scan loop checks it every 500 ms, so
     * toasts appear at about 0 s, 5 s, 10 s and so on.
     */
    public final static long TOAST_FREQUENCY_MILLIS = 1000L * 5;
    /**
     * Scan timeout of 60000 ms given to the scanner; the scan toast text promises the same one
     * minute.
     */
    private final static long SCAN_TIMEOUT_MILLIS = 1000L * 60;

    /**
     * Broadcast action carried by every result intent from returnIntent.
     */
    private static final String BLE_DONE = "BLEbackgroundDone";

    private BluetoothLeService mBluetoothLeService;
    private BleScanner mBleScanner;
    private List<BluetoothGattService> mGattServices;
    /**
     * Set and cleared only by GATT connect and disconnect broadcasts; cleanup disconnects and
     * closes the service only while this is true.
     */
    private boolean mConnected = false;
    private ScanInfo mScanInfo;
    /**
     * Tells cleanup whether mGattReceiver must be unregistered; unregistering a receiver that was
     * never registered would throw.
     */
    private boolean mBroadcastRegistered;
    private GattReceiver mGattReceiver;
    private ServiceConnection mServiceConnection;

    /**
     * Cleared only by onStopScan; the scan loop in run waits on nothing else.
     */
    private final AtomicBoolean mScanInProgress = new AtomicBoolean(false);
    /**
     * Status codes: 0 created, 1 running, 2 read phase finished (with or without a value), 3
     * interrupted or no device found.
     */
    private final AtomicInteger mStatus = new AtomicInteger(0);
    /**
     * Toasts must be touched on the main thread, so every show goes through this handler.
     */
    private final Handler mMainThreadHandler = new Handler(Looper.getMainLooper());
    private final Toast mToast;

    /**
     * Set by GattReceiver after the first data broadcast, or by BleServiceConnection when
     * initialisation fails; either ends the read loop early.
     */
    private final AtomicBoolean mMeasurementDone = new AtomicBoolean(false);

    /**
     * Matched by substring ("Heart Rate", "Glucose", "PebbleBee" and others) to choose the parser
     * and any device-specific steps.
     */
    private String mMeasurementType;

    private final Context mContext;

    /**
     * @param measurementType Used to identify the device/measurement type.
     */
    ReadMeasurementThread(@NonNull Context context, @NonNull String measurementType) {
        Timber.i("thread created");
        mMeasurementType = measurementType;
        mContext = context;
        mToast = createToast();
    }

    /**
     * Turns scanner events into the hand-off between the scan and read phases: a found device is
     * stored in mScanInfo, and the stop event releases the scan loop.
     */
    private BleScanner.OnBleScannerEventsListener mOnBleScannerListener = new BleScanner.OnBleScannerEventsListener() {
        @Override
        public void onDeviceFound(
                @NonNull BluetoothDevice device, int rssi, @NonNull String uuid,
                @NonNull String action) {
            // Resets the cleanup markers so the read phase starts with nothing registered or
            // bound.
            mBroadcastRegistered = false;
            mServiceConnection = null;

            ScanInfo scanInfo = new ScanInfo();
            scanInfo.action = action;
            scanInfo.device = device;
            scanInfo.rssi = rssi;
            scanInfo.uuid = uuid;
            mScanInfo = scanInfo;
            // Stopping the scan here is what ends the scan loop, assuming the scanner reports it
            // through onStopScan.
            mBleScanner.stopScan();
        }

        @Override
        public void onTimeout() {
        }

        @Override
        public void onStartScan() {
        }

        // Runs for any stop: after a device is found, and possibly after the scanner's own
        // timeout. run then checks whether mScanInfo was set.
        @Override
        public void onStopScan() {
            mScanInProgress.set(false);
        }


    };

    /**
     * Builds one toast that is reused for both phases, so a new message replaces the old one
     * instead of stacking.
     */
    private Toast createToast() {
        final Toast toast = Toast.makeText(mContext, "", Toast.LENGTH_SHORT);
        // Relies on the default toast view being a LinearLayout whose first child is the TextView;
        // that text is enlarged to 30.
        final LinearLayout toastLayout = (LinearLayout) toast.getView();
        final TextView toastTextView = (TextView) toastLayout.getChildAt(0);
        toastTextView.setTextSize(30);
        return toast;
    }

    @Override
    public void run() {
        Timber.i("thread started");
        // Marks the thread as running before any Bluetooth work starts.
        mStatus.set(1);

        mBleScanner = new BleScanner(mMeasurementType);
        mBleScanner.setListener(mOnBleScannerListener);
        mBleScanner.setTimeoutMillis(SCAN_TIMEOUT_MILLIS);

        // The flag is set before startScan so that an immediate onStopScan cannot be overwritten
        // and leave the loop waiting forever.
        mScanInProgress.set(true);
        mBleScanner.startScan();
        // Starts at 0 so the first pass always shows a toast, since elapsedRealtime counts from
        // boot and is far larger than 5000.
        long lastToastTime = 0L;
        while (mScanInProgress.get()) {
            if (!isInterrupted()) {
                long now = SystemClock.elapsedRealtime();
                if (now - lastToastTime >= TOAST_FREQUENCY_MILLIS) {
                    Timber.i("show scan toast");
                    lastToastTime = now;
                    showToastAboutScan();
                }
                final long sleepTime = 500L;
                try {
                    Thread.sleep(sleepTime);
                } catch (InterruptedException e) {
                    Timber.e(e, e.getMessage());
                    // Catching InterruptedException clears the thread's interrupt flag; setting it
                    // again lets the next pass take the interrupted branch and exit.
                    interrupt();
                }
            } else {
                // On interruption during the scan, nothing is registered or bound yet, so stopping
                // the scan and hiding the toast is all the cleanup needed.
                mBleScanner.stopScan();
                mStatus.set(3);
                mToast.cancel();
                Timber.i("interrupted in scan loop");
                return;
            }
        }

        // A null mScanInfo means the scan stopped without onDeviceFound, so no device was found.
        if (mScanInfo != null) {
            // The scanner's uuid becomes the service UUID to match, and its action string becomes
            // the characteristic UUID to match.
            mGattReceiver = new GattReceiver(mScanInfo.uuid, mScanInfo.action);
            final IntentFilter intentFilter = makeGattUpdateIntentFilter();

            // The receiver is registered before binding, so the first GATT broadcasts are not
            // missed. Only senders holding the named permission can reach it.
            mContext.registerReceiver(mGattReceiver, intentFilter, "com.bratevik.permission.GENERAL", null);
            mBroadcastRegistered = true;
            final String deviceAddress = mScanInfo.device.getAddress();
            // Cleared before binding because BleServiceConnection may set it as soon as
            // initialisation fails.
            mMeasurementDone.set(false);

            Timber.i("try and connect to: " + deviceAddress);
            Intent gattServiceIntent = new Intent(mContext, BluetoothLeService.class);
            // Kept in a field so that both exit paths can unbind it.
            mServiceConnection = new BleServiceConnection(deviceAddress);
            mContext.bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);

            final long startTime = SystemClock.elapsedRealtime();
            lastToastTime = 0L;
            // The preference is in seconds; for example, a value of 30 gives a 30000 ms read
            // window.
            final int readTimeoutMillis = PrefsUtil.getReadTimeout(mContext) * 1000;
            // Exits on the first reading, on an initialisation failure, or when the window runs
            // out, polling every 500 ms.
            while (!mMeasurementDone.get() && SystemClock.elapsedRealtime() - startTime <
                    readTimeoutMillis) {
                if (isInterrupted()) {
                    Timber.i("interrupted in read loop");
                    if (mConnected && mBluetoothLeService != null) {
                        mBluetoothLeService.disconnect();
                        mBluetoothLeService.close();
                    }
                    if (mBroadcastRegistered) {
                        mContext.unregisterReceiver(mGattReceiver);
                    }
                    if (mServiceConnection != null) {
                        mContext.unbindService(mServiceConnection);
                    }
                    mBluetoothLeService = null;
                    mConnected = false;
                    mStatus.set(3);
                    mToast.cancel();
                    return;
                } else {
                    // Unlike the scan toast, the read toast appears only once, because
                    // lastToastTime is nonzero after the first pass.
                    if (lastToastTime == 0L) {
                        Timber.i("show read toast");
                        lastToastTime = SystemClock.elapsedRealtime();
                        showToastAboutRead();
                    }

                    final long sleepTime = 500L;
                    try {
                        Thread.sleep(sleepTime);
                    } catch (InterruptedException e) {
                        Timber.e(e, e.getMessage());
                        // The interrupt flag is restored for the same reason as in the scan loop,
                        // so the next check leaves through full cleanup.
                        interrupt();
                    }
                }
            }

            final long now = SystemClock.elapsedRealtime();
            // Only an expired window sends the timeout failure. A reading that arrived earlier has
            // already sent its own result.
            if (now - startTime >= readTimeoutMillis) {
                returnIntent(false, 0, mContext.getString(R.string.msg_reading_timeout_expired), deviceAddress);
            }

            //cleanup
            if (mConnected && mBluetoothLeService != null) {
                // Disconnect and close are issued only while connected; other steps are undone
                // according to their own markers.
                mBluetoothLeService.disconnect();
                mBluetoothLeService.close();
            }
            if (mBroadcastRegistered) {
                mContext.unregisterReceiver(mGattReceiver);
            }
            if (mServiceConnection != null) {
                mContext.unbindService(mServiceConnection);
            }
            mBluetoothLeService = null;
            mConnected = false;
            // Status 2 is set whether or not a value arrived; the broadcast result tells success
            // from failure.
            mStatus.set(2);
            mToast.cancel();
            Timber.i("thread finished");
            return;
        } else {
            Timber.i("No device detected during scan.");
            returnIntent(false, 0, "No device detected during scan.", "");
        }

        // Reached only when no device was found; every other path returns earlier.
        mBleScanner.stopScan();
        mStatus.set(3);
        mToast.cancel();
    }

    /**
     * Matches the four action strings that GattReceiver handles, so the receiver sees no other
     * broadcasts.
     */
    private IntentFilter makeGattUpdateIntentFilter() {
        Timber.i("enter makeGattUpdateIntentFilter");
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
        return intentFilter;
    }

    /**
     * Takes the raw data from Heart Rate device
     *
     * @param data raw data
     */
    private boolean measureHeartRate(String data, String mac) {
        boolean goodval = false;
        Timber.i("enter onServiceConnected");
        final String failed = "xx BPM";
        // The parser returns the given placeholder on failure. The placeholder is exactly six
        // characters, so comparing the first six characters detects that case.
        String mdpval = HRGattAttributes.parseMeasurement(data, failed);
        // A failed result is still broadcast with its text, but returnIntent sends it as type 0; a
        // good heart-rate reading is type 2.
        if (mdpval.substring(0, 6).equals(failed)) {
            goodval = false;
            returnIntent(goodval, 2, mdpval, mac);
        } else {
            goodval = true;
            returnIntent(goodval, 2, mdpval, mac);
        }
        return goodval;
    }

    /**
     * Takes the raw data and parses it to send back correctly formatted glucose value
     *
     * @param data raw data
     * @return whether the value was parsed successfully
     */
    private boolean measureGlucose(String data, String mac) {
        boolean goodval = false;
        Timber.i("measureGlucose: " + data);
        String failed = "xx mg/dl";
        // Same failure pattern as heart rate, using a placeholder prefix; a good glucose reading
        // is broadcast as type 5.
        String mdpval = GlucoseGattAttributes.parseMeasurement(data, failed);
        if (mdpval.startsWith(failed)) {
            goodval = false;
            returnIntent(goodval, 5, mdpval, mac);
        } else {
            goodval = true;
            returnIntent(goodval, 5, mdpval, mac);
        }
        return goodval;
    }

    private boolean measureBloodPressure(String data, String mac) {
        boolean goodval = false;
        String failed = "xx mmHg";
        // A good blood-pressure reading is broadcast as type 3; a result that starts with the
        // placeholder is sent as type 0.
        String mdpval = BPGattAttributes.parseMeasurement(data, failed);
        if (mdpval.startsWith(failed)) {
            goodval = false;
            returnIntent(goodval, 3, mdpval, mac);
        } else {
            goodval = true;
            returnIntent(goodval, 3, mdpval, mac);
        }
        return goodval;
    }

    private boolean measureSpO2(String data, String mac) {
        boolean goodval = false;
        String failed = "xx%";
        // A good SpO2 reading is broadcast as type 6; a result that starts with "xx%" is sent as
        // type 0.
        String mdpval = SpO2GattAttributes.parseMeasurement(data, failed);
        if (mdpval.startsWith(failed)) {
            goodval = false;
            returnIntent(goodval, 6, mdpval, mac);
        } else {
            goodval = true;
            returnIntent(goodval, 6, mdpval, mac);
        }
        return goodval;
    }

    private boolean measureTemperature(String data, String mac) {
        boolean goodval = false;
        String failed = "xx C";
        // A good temperature reading is broadcast as type 1; a result that starts with the
        // placeholder is sent as type 0.
        String mdpval = TemperatureGattAttributes.parseMeasurement(data, failed);
        if (mdpval.startsWith(failed)) {
            goodval = false;
            returnIntent(goodval, 1, mdpval, mac);
        } else {
            goodval = true;
            returnIntent(goodval, 1, mdpval, mac);
        }
        return goodval;
    }

    private void showToastAboutScan() {
        // Posted to the main looper because the worker thread has no looper and toasts need one.
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                mToast.setText("Scanning for Device for 1 minute");
                mToast.show();
            }
        });
    }

    private void showToastAboutRead() {
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                // The preference is read again on the main thread, so the text shows its value at
                // the moment the toast appears.
                mToast.setText("Reading Measurement for " +
                        PrefsUtil.getReadTimeout(mContext) + " seconds");
                mToast.show();
            }
        });
    }

    /**
     * Broadcasts the measurement result within this package. A failed reading goes as type 0,
     * whose text the screen shows instead of filling a field.
     *
     * @param mtype measurement type code of a good reading
     * @param data  measurement text
     * @param mac   sensor address
     */
    private void returnIntent(boolean isGoodValue, int mtype, String data, String mac) {
        Timber.i("enter returnIntent: " + Integer.toString(mtype) + " " + data);
        Intent ri = new Intent();
        ri.setAction(BLE_DONE);
        // The type is sent as a string. For example, a failed glucose reading arrives as "0", not
        // "5".
        ri.putExtra("MTYPE", Integer.toString(isGoodValue ? mtype : 0));
        ri.putExtra("MEASUREMENT", data);
        ri.putExtra("SENSOR_MAC", mac);

        // Adds FLAG_INCLUDE_STOPPED_PACKAGES, so receivers in stopped packages are also
        // considered.
        ri.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        // Limiting delivery to this app's own package keeps the result from other apps.
        ri.setPackage(mContext.getPackageName());
        mContext.sendBroadcast(ri);
    }

    /**
     * Readable from any thread, because the value is held in an AtomicInteger.
     */
    public int getStatus() {
        return mStatus.get();
    }

    /**
     * Holds what onDeviceFound reported, for the read phase to use: the device supplies the
     * address, and uuid and action supply the UUIDs to match.
     */
    private class ScanInfo {
        String action;
        BluetoothDevice device;
        int rssi;
        String uuid;
    }

    /**
     * Binds the service to one device address. Its callbacks arrive on the main thread while the
     * worker thread is polling.
     */
    private class BleServiceConnection implements ServiceConnection {

        private final String mDeviceAddress;

        private BleServiceConnection(@NonNull String deviceAddress) {
            mDeviceAddress = deviceAddress;
        }

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            Timber.i("enter onServiceConnected");
            // Assumes the service returns a LocalBinder, meaning it runs in the same process.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            // On failure, there is nothing to wait for, so a failure is broadcast and the read
            // loop is released at once instead of waiting out the timeout.
            if (!mBluetoothLeService.initialize()) {
                Timber.i("Unable to initialize Bluetooth");
                returnIntent(false, 0, "Unable to initialize Bluetooth.", mDeviceAddress);
                mMeasurementDone.set(true);
                return;
            }
            // After this, progress arrives only as the broadcasts handled by GattReceiver.
            mBluetoothLeService.connect(mDeviceAddress);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Timber.i("enter onServiceDisconnected");
            // The field is cleared so cleanup skips disconnect and close on a service that is
            // gone.
            mBluetoothLeService = null;
        }
    }

    /**
     * Moves the session forward: connect and disconnect set mConnected, service discovery chooses
     * and arms a characteristic, and the first data broadcast produces the result.
     */
    private class GattReceiver extends BroadcastReceiver {
        private String mDeviceUuid;
        private String mDeviceCharUuid;

        private GattReceiver(String deviceUuid, String deviceCharUuid) {
            mDeviceUuid = deviceUuid;
            mDeviceCharUuid = deviceCharUuid;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
                mConnected = true;
                if (mMeasurementType.contains("PE802")) {
                    Timber.i("found PE802 on ACTION_GATT_CONNECTED");
                }
                Timber.i("..........GATT connection completed");
            } else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
                mConnected = false;
                Timber.i(".........GATT disconnected");
            } else if ("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                // For this type, secureConnection runs before characteristics are armed.
                if (mMeasurementType.contains("PebbleBee")) {
                    Timber.i("security connection - must be a PebbleBee");
                    mBluetoothLeService.secureConnection("PebbleBee");
                }
                Timber.i("GATT Services Discovered");
                Timber.i(".........check that the required service is available");
                if (mMeasurementType.contains("PE802")) {
                    Timber.i("found PE802 on ACTION_GATT_SERVICES_DISCOVERED");
                }
                mGattServices = mBluetoothLeService.getSupportedGattServices();
                Timber.i("mGattServices: " + String.valueOf(mGattServices));
                boolean gattServiceFound = false;
                BluetoothGattCharacteristic notifyCharacteristic = null;
                // Each service whose UUID string equals mDeviceUuid is searched, and its first
                // characteristic matching mDeviceCharUuid is set up.
                for (BluetoothGattService gattService : mGattServices) {
                    Timber.i("loop thru GATT services: " + gattService + "==" + mDeviceUuid);
                    if (gattService.getUuid().toString().equals(mDeviceUuid)) {
                        Timber.i("GATT Services Discovered: " + mDeviceUuid);
                        List<BluetoothGattCharacteristic> gattCharacteristics =
                                gattService.getCharacteristics();
                        for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                            Timber.i("loop thru GATT Characteristic: " + gattCharacteristic +
                                    "==" + mDeviceCharUuid);
                            // UUIDs are compared as strings, so both sides must use the same text
                            // form produced by UUID.toString.
                            if (gattCharacteristic.getUuid().toString().equals(mDeviceCharUuid)) {
                                Timber.i("GATT Characteristic Available: " + mDeviceCharUuid);
                                gattServiceFound = true;
                                //turn off notify for previous services
                                if (notifyCharacteristic != null) {
                                    // A matching characteristic in an earlier service has its
                                    // notification turned off, so only the last one armed stays
                                    // active.
                                    Timber.i("active notifyCharacteristic, turn it off");
                                    mBluetoothLeService
                                            .setCharacteristicNotification(notifyCharacteristic, false);
                                    notifyCharacteristic = null;
                                }

                                //set notify for new services
                                final int charaProp = gattCharacteristic.getProperties();
                                // Each property bit acts on its own. For example, properties 0x12
                                // (READ 0x02 plus NOTIFY 0x10) first trigger a read and then
                                // enable notification.
                                if ((charaProp & BluetoothGattCharacteristic.PROPERTY_READ) > 0) {
                                    notifyCharacteristic = gattCharacteristic;
                                    mBluetoothLeService.readCharacteristic(gattCharacteristic);
                                    Timber.i("selected characteristic supports Read: " +
                                            charaProp + " " + BluetoothGattCharacteristic.PROPERTY_READ);
                                }
                                if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
                                    notifyCharacteristic = gattCharacteristic;
                                    mBluetoothLeService.setCharacteristicNotification(gattCharacteristic,
                                            true);
                                    Timber.i("selected characteristic supports Notify: " +
                                            charaProp + " " + BluetoothGattCharacteristic.PROPERTY_NOTIFY);
                                }
                                if ((charaProp & BluetoothGattCharacteristic.PROPERTY_INDICATE) > 0) {
                                    notifyCharacteristic = gattCharacteristic;
                                    mBluetoothLeService.setCharacteristicNotification(gattCharacteristic,
                                            true);
                                    Timber.i("selected characteristic supports Indicate: " +
                                            charaProp + " " + BluetoothGattCharacteristic.PROPERTY_INDICATE);
                                }
                                // Write and write-without-response also lead to
                                // setCharacteristicNotification here, the same as notify and
                                // indicate.
                                if ((charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0) {
                                    notifyCharacteristic = gattCharacteristic;
                                    mBluetoothLeService.setCharacteristicNotification(gattCharacteristic,
                                            true);
                                    Timber.i("selected characteristic supports Write: " +
                                            charaProp + " " + BluetoothGattCharacteristic.PROPERTY_WRITE);
                                }
                                if ((charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0) {
                                    notifyCharacteristic = gattCharacteristic;
                                    mBluetoothLeService.setCharacteristicNotification(gattCharacteristic,
                                            true);
                                    Timber.i("selected characteristic supports Write: " +
                                            charaProp + " " +
                                            BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE);
                                }

                                // Only the first matching characteristic in a service is used; the
                                // outer loop still goes on to later services.
                                break;
                            }
                        }
                    }
                }
                // Either way, nothing more happens here: the reading comes in a later data
                // broadcast, or the read window runs out.
                if (gattServiceFound) {
                    Timber.i("GATT Services and Attribute found, wait for ACTION_DATA_AVAILABLE");
                } else {
                    Timber.i("GATT Services or Attribute was not found");
                }
            } else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
                Timber.i("..........measured data available " + mMeasurementType);
                // The sender supplies the raw data and the sensor address as extras; both reach
                // the parser and the result broadcast unchanged.
                String data = intent.getStringExtra("com.example.bluetooth.le.EXTRA_DATA");
                String mac = intent.getStringExtra("SENSOR_MAC");
                // The first matching substring wins, in this order. A type that matches none is
                // parsed by nothing and broadcasts no result.
                if (mMeasurementType.contains("Heart Rate")) {
                    measureHeartRate(data, mac);
                } else if (mMeasurementType.contains("Glucose")) {
                    measureGlucose(data, mac);
                } else if (mMeasurementType.contains("SpO2")) {
                    measureSpO2(data, mac);
                } else if (mMeasurementType.contains("Temperature")) {
                    measureTemperature(data, mac);
                } else if (mMeasurementType.contains("Systolic")) {
                    measureBloodPressure(data, mac);
                }
                Timber.i("===============call finish=============");
                // The session ends after the first data broadcast, whether or not it parsed well
                // or matched a parser.
                mMeasurementDone.set(true);
            }
        }
    }
}
