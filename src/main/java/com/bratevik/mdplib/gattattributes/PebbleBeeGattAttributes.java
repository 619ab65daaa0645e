/*
 * Holds name-to-UUID tables for a small tag's alert, security, transmit-power and battery
 * services, and renders any value it receives as a hex dump. The static block fills the tables
 * once when the class loads; the three lookups each log their outcome and return the caller's
 * default on a miss. getMeasurement does no field decoding at all, so each characteristic is shown
 * as raw bytes.
 */
package com.bratevik.mdplib.gattattributes;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Build;

import com.bratevik.mdplib.services.BluetoothLeService;

import java.util.HashMap;
import java.util.Map;

import timber.log.Timber;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class PebbleBeeGattAttributes {
    private static final String PEBBLE_BEE_PROFILE = "00001803-0000-1000-8000-00805f9b34fb";
    private static final String PEBBLE_BEE_CHARACTERISTIC_CONFIG = "00002a06-0000-1000-8000-00805f9b34fb";

    private static final Map<String, String> devices = new HashMap<>();
    private static final Map<String, String> services = new HashMap<>();
    private static final Map<String, String> actions = new HashMap<>();
    private static final Map<String, String> config = new HashMap<>();

    static {
        // Devices
        devices.put("00001802-0000-1000-8000-00805f9b34fb", "PebbleBee Alert Read");

        // The alert read and alert write names share one service UUID, and three names share the
        // 2a06 characteristic, so different names can lead to the same GATT attribute.
        services.put("PebbleBee Alert Read", "00001802-0000-1000-8000-00805f9b34fb");
        services.put("PebbleBee Alert Write", "00001802-0000-1000-8000-00805f9b34fb");
        services.put("PebbleBee Security", "00001803-0000-1000-8000-00805f9b34fb");
        services.put("Tx Power Level", "00001804-0000-1000-8000-00805f9b34fb");
        services.put("Battery Level", "0000180f-0000-1000-8000-00805f9b34fb");

        actions.put("PebbleBee Alert Read", "00002a06-0000-1000-8000-00805f9b34fb");
        actions.put("PebbleBee Alert Write", "00002a06-0000-1000-8000-00805f9b34fb");
        actions.put("PebbleBee Security", "00002a06-0000-1000-8000-00805f9b34fb");
        actions.put("Tx Power Level", "00002a07-0000-1000-8000-00805f9b34fb");
        actions.put("Battery Level", "00002a19-0000-1000-8000-00805f9b34fb");
    }

    /**
     * The devices table has a single key, so any other UUID, including the tag's other services,
     * returns defaultValue.
     */
    public static String getDevice(String id, String defaultValue) {
        String ret = devices.get(id);
        if (ret == null) {
            Timber.i("device PebbleBee: " + id + " is null");
        } else {
            Timber.i("device PebbleBee: " + id + " " + ret);
        }
        return ret != null ? ret : defaultValue;
    }

    public static String getService(String serviceType, String defaultValue) {
        String ret = services.get(serviceType);
        if (ret == null) {
            Timber.i("service PebbleBee: service is null");
        } else {
            Timber.i("service PebbleBee: " + ret + " " + serviceType);
        }
        return ret != null ? ret : defaultValue;
    }

    public static String getAction(String actionType, String defaultValue) {
        String ret = actions.get(actionType);
        if (ret == null) {
            Timber.i("action PebbleBee: action is null");
        } else {
            Timber.i("action PebbleBee: "+ret+" "+actionType);
        }
        return ret != null ? ret : defaultValue;
    }

    /**
     * Every byte becomes two uppercase hex digits and a space: {0x0A, -1} gives "0A FF ", because
     * %X formats a negative Byte as its unsigned 8-bit value.
     */
    static public String getMeasurement(BluetoothGattCharacteristic characteristic) {
        BluetoothLeService.dumpDeviceData(characteristic);
        byte[] data = characteristic.getValue();
        StringBuilder stringBuilder = new StringBuilder(400);
        String parseData;

        // Here the null and empty checks come before the loop, so a missing value simply returns
        // "".
        if (data != null && data.length > 0) {
            for (byte byteChar : data)
                stringBuilder.append(String.format("%02X ", byteChar));
            parseData = stringBuilder.toString();
        }else {
            parseData = "";
        }
        return parseData;
    }
}
