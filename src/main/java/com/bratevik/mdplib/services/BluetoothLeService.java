/*
 * Wraps one GATT connection for a bound client and turns its callbacks into broadcasts within this
 * package. A client binds, gets the service from LocalBinder, and calls initialize and then
 * connect. Service discovery then starts on its own, and after ACTION_GATT_SERVICES_DISCOVERED the
 * client picks characteristics from getSupportedGattServices for readCharacteristic or
 * setCharacteristicNotification. Each value from a known characteristic is parsed and sent as
 * ACTION_DATA_AVAILABLE.
 */
package com.bratevik.mdplib.services;

import android.annotation.TargetApi;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import com.bratevik.mdplib.gattattributes.BPGattAttributes;
import com.bratevik.mdplib.gattattributes.GattAttributes;
import com.bratevik.mdplib.gattattributes.GlucoseGattAttributes;
import com.bratevik.mdplib.gattattributes.HRGattAttributes;
import com.bratevik.mdplib.gattattributes.PebbleBeeGattAttributes;
import com.bratevik.mdplib.gattattributes.TemperatureGattAttributes;

import java.util.List;

import timber.log.Timber;

/**
 * GATT client for one sensor at a time. Its callback tells the binding screen or thread what
 * happens through broadcasts within this package: connected, disconnected, services discovered,
 * and data available with the measurement text of the characteristic.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class BluetoothLeService extends Service {

    public final static String ACTION_GATT_CONNECTED = "com.example.bluetooth.le.ACTION_GATT_CONNECTED";
    public final static String ACTION_GATT_DISCONNECTED = "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED";
    public final static String ACTION_GATT_SERVICES_DISCOVERED = "com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
    public final static String ACTION_DATA_AVAILABLE = "com.example.bluetooth.le.ACTION_DATA_AVAILABLE";
    public final static String EXTRA_DATA = "com.example.bluetooth.le.EXTRA_DATA";
    /**
     * Lets a receiver tell which sensor the measurement text came from.
     */
    public final static String EXTRA_SENSOR_MAC = "SENSOR_MAC";

    /**
     * A single binder returned to every client, so all clients share this one service and its
     * connection.
     */
    private final IBinder mBinder = new LocalBinder();
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Set by connect and nulled by close. It holds only the latest connection, and the read and
     * notification methods use it without a null check.
     */
    private BluetoothGatt mBluetoothGatt;

    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Android calls these methods on a binder thread, not the main thread. They only log and
     * broadcast, leaving any further work to the receivers.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Timber.i("onConnectionStateChange status: " + status + ", state: " + newState);
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                broadcastUpdate(new Intent(ACTION_GATT_CONNECTED));
                // Discovery starts as soon as the connection is up, so a client needs no call of
                // its own to get ACTION_GATT_SERVICES_DISCOVERED. The logged boolean only says
                // whether the request was started.
                Timber.i("discover services: " + gatt.discoverServices());
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // status is not checked, so a failed connection attempt that ends disconnected
                // also sends this. The connecting and disconnecting states send nothing.
                broadcastUpdate(new Intent(ACTION_GATT_DISCONNECTED));
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            Timber.i("onServicesDiscovered status: " + status);
            // A failed discovery sends nothing, so a client waiting for it hears nothing more.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate(new Intent(ACTION_GATT_SERVICES_DISCOVERED));
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                                         int status) {
            // A failed read sends nothing.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastData(gatt, characteristic);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Notifications and indications arrive with the new value already on the
            // characteristic, so they are parsed the same way as reads.
            broadcastData(gatt, characteristic);
        }
    };

    private void broadcastUpdate(Intent intent) {
        // setPackage limits delivery to receivers in this app.
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    /**
     * Sends the measurement text of a measurement characteristic. Others, such as the glucose
     * record access control point, are not measurements and are only logged.
     */
    private void broadcastData(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        String data;
        // UUID.toString gives lowercase text, so the case constants must be lowercase to match.
        // Each branch turns the raw value into the text built by its attributes class.
        switch (characteristic.getUuid().toString()) {
            case GattAttributes.TEMPERATURE_PROFILE:
                data = TemperatureGattAttributes.getMeasurement(characteristic);
                break;
            case GattAttributes.BLOOD_PRESSURE_PROFILE:
                data = BPGattAttributes.getMeasurement(characteristic);
                break;
            case GattAttributes.GLUCOSE_PROFILE:
            case GattAttributes.FORACARE_D40D_PROFILE:
                data = GlucoseGattAttributes.getMeasurement(characteristic);
                break;
            case GattAttributes.NONIN_PULSE_OX_PROFILE:
                data = HRGattAttributes.getMeasurement(characteristic);
                break;
            case "00002a06-0000-1000-8000-00805f9b34fb":
                data = PebbleBeeGattAttributes.getMeasurement(characteristic);
                break;
            default:
                // Unknown characteristics stop here: they are logged and nothing is broadcast.
                dumpDeviceData(characteristic);
                return;
        }
        Intent intent = new Intent(ACTION_DATA_AVAILABLE);
        intent.putExtra(EXTRA_DATA, data);
        // The address comes from the gatt that raised the callback, not from stored state.
        intent.putExtra(EXTRA_SENSOR_MAC, gatt.getDevice().getAddress());
        broadcastUpdate(intent);
    }

    /**
     * @return false if the device has no Bluetooth adapter
     */
    public boolean initialize() {
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // getSystemService may return null, which is handled the same way as a missing adapter.
        mBluetoothAdapter = bluetoothManager == null ? null : bluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            Timber.e("Unable to obtain a BluetoothAdapter");
            return false;
        }
        return true;
    }

    public boolean connect(String address) {
        if (mBluetoothAdapter == null || address == null) {
            Timber.w("BluetoothAdapter not initialized or unspecified address");
            return false;
        }
        Timber.i("connect to " + address);
        // autoConnect false asks for a direct connection to this address. The outcome arrives
        // later through onConnectionStateChange, so returning true only means the attempt started.
        // Calling connect again replaces the stored handle.
        mBluetoothGatt = mBluetoothAdapter.getRemoteDevice(address).connectGatt(this, false, mGattCallback);
        return true;
    }

    public void disconnect() {
        if (mBluetoothGatt != null) {
            // Asks the sensor to drop the link, but the handle stays, so close is still needed to
            // release it.
            mBluetoothGatt.disconnect();
        }
    }

    public void close() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            // After this, readCharacteristic and setCharacteristicNotification throw
            // NullPointerException until connect is called again.
            mBluetoothGatt = null;
        }
    }

    /**
     * No screen or thread asks for a PebbleBee, and the write that would unlock its security
     * characteristic is not known here, so this only logs the request.
     */
    public void secureConnection(String deviceKind) {
        Timber.i("secureConnection requested for " + deviceKind);
    }

    public List<BluetoothGattService> getSupportedGattServices() {
        // Returns null before connect and after close. Otherwise it returns the discovered
        // services, and the list is empty until discovery completes.
        return mBluetoothGatt == null ? null : mBluetoothGatt.getServices();
    }

    public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
        // The logged boolean is whether the read was started. The value itself arrives through
        // onCharacteristicRead as ACTION_DATA_AVAILABLE.
        Timber.i("readCharacteristic: " + mBluetoothGatt.readCharacteristic(characteristic));
    }

    /**
     * Turns updates of the characteristic on or off. On, it also writes the client configuration
     * that the sensor of that characteristic needs.
     */
    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
        if (!enabled) {
            // Turning updates off only stops delivery on this side; nothing is written to the
            // sensor.
            return;
        }
        switch (characteristic.getUuid().toString()) {
            case GattAttributes.TEMPERATURE_PROFILE:
                TemperatureGattAttributes.setRequiredCharacteristics(mBluetoothGatt, characteristic);
                break;
            case GattAttributes.BLOOD_PRESSURE_PROFILE:
                BPGattAttributes.setRequiredCharacteristics(mBluetoothGatt, characteristic);
                break;
            case GattAttributes.GLUCOSE_PROFILE:
                GlucoseGattAttributes.setRequiredCharacteristics(mBluetoothGatt, characteristic);
                break;
            case GattAttributes.NONIN_PULSE_OX_PROFILE:
            case GattAttributes.FORACARE_D40D_PROFILE:
                HRGattAttributes.setRequiredCharacteristics(mBluetoothGatt, characteristic);
                break;
            default:
                // A characteristic not listed still gets local delivery, but no configuration is
                // written for it.
                Timber.i("no client configuration for " + characteristic.getUuid());
        }
    }

    /**
     * Logs the characteristic's UUID, properties and value in hex.
     */
    public static void dumpDeviceData(BluetoothGattCharacteristic characteristic) {
        StringBuilder hex = new StringBuilder();
        byte[] value = characteristic.getValue();
        if (value != null) {
            for (byte b : value) {
                // Each byte becomes two upper-case hex digits and a space, so a byte of -1 prints
                // as "FF ". A null value logs an empty string.
                hex.append(String.format("%02X ", b));
            }
        }
        Timber.d("characteristic " + characteristic.getUuid() + ", properties: "
                + characteristic.getProperties() + ", value: " + hex);
    }
}
