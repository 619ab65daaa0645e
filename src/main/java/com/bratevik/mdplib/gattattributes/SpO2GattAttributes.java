/*
 * Maps the pulse oximeter's service and characteristic UUIDs to a name and back, turns on its
 * updates, and turns its readings into text. The three one-entry tables are filled when the class
 * loads, and each lookup logs its result and returns the caller's default on a miss.
 * setRequiredCharacteristics enables notification on whatever characteristic it is given.
 * getMeasurement decodes the oximetry characteristic into labelled lines and hex-dumps anything
 * else. parseMeasurement pulls the SpO2 figure out of that text.
 */
package com.bratevik.mdplib.gattattributes;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.os.Build;

import com.bratevik.mdplib.services.BluetoothLeService;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import timber.log.Timber;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class SpO2GattAttributes {
    /**
     * Each table holds one entry, tying the one service UUID, the device name and the one
     * characteristic UUID together.
     */
    private static final Map<String, String> devices = new HashMap<>();
    private static final Map<String, String> services = new HashMap<>();
    private static final Map<String, String> actions = new HashMap<>();

    static {
        // Devices
        devices.put("46a970e0-0d5f-11e2-8b5e-0002a5d5c51b", "Nonin Oximetry");

        services.put("Nonin Oximetry", "46a970e0-0d5f-11e2-8b5e-0002a5d5c51b");

        actions.put("Nonin Oximetry", "0aad7ea0-0d60-11e2-8e3c-0002a5d5c51b");
    }

    /**
     * A miss, including a null id or an uppercase UUID string, returns defaultValue after logging.
     */
    public static String getDevice(String id, String defaultValue) {
        String ret = devices.get(id);
        if (ret == null) {
            Timber.i("SpO2Gatt: " + id+ "is null");
        } else {
            Timber.i("SpO2Gatt: " + id+ " " + ret);
        }
        return ret != null ? ret : defaultValue;
    }

    public static String getService(String serviceType, String defaultValue) {
        String ret = services.get(serviceType);
        if (ret == null) {
            Timber.i("SpO2Gatt: service is null");
        } else {
            Timber.i("SpO2Gatt: " + services+ " " + serviceType);
        }
        return ret != null ? ret : defaultValue;
    }

    public static String getAction(String actionType, String defaultValue) {
        String ret = actions.get(actionType);
        if (ret == null) {
            Timber.i("SpO2Gatt: action is null");
        } else {
            Timber.i("SpO2Gatt: " + ret+ " " + actionType);
        }
        return ret != null ? ret : defaultValue;
    }

    /**
     * Does not check the characteristic's UUID, so the caller must pass the oximetry
     * characteristic. The result is true only when writeDescriptor accepted the write.
     */
    static public boolean setRequiredCharacteristics(BluetoothGatt mBluetoothGatt,
                                                     BluetoothGattCharacteristic characteristic) {
        boolean result=false;

        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(
                UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        Timber.i("....Nonin - enable indication");
        boolean status = mBluetoothGatt.writeDescriptor(descriptor);
        if (status) {
            Timber.i("....writeDescriptor: true");
            result=true;
        } else {
            Timber.i("....writeDescriptor: false");
        }
        return result;
    }

    /**
     * The oximetry branch matches the decoding in the heart-rate class, so output from either
     * class parses the same way.
     */
    static public String getMeasurement(BluetoothGattCharacteristic characteristic) {
        //Nonin Pulse Ox
        BluetoothLeService.dumpDeviceData(characteristic);
        byte[] data = characteristic.getValue();
        StringBuilder stringBuilder = new StringBuilder(400);
        String parseData;

        if (UUID.fromString("0aad7ea0-0d60-11e2-8e3c-0002a5d5c51b")
                .equals(characteristic.getUuid())) {
            // Ten bytes are read: length, status, voltage, two big-endian pairs, SpO2, and a final
            // big-endian pair for heart rate.
            int length = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
            int status = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 1);
            int decivoltage = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 2);
            // Example: bytes 0x00 and 0x64 give 100, which is printed as PAI 1.00.
            int pai = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 3) * 256 + characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 4);
            int seconds = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 5) * 256 + characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 6);
            int spo2 = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 7);
            int hr = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 8) * 256 + characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 9);
            stringBuilder.append("Length:     ").append(length).append("\n");
            stringBuilder.append(String.format(Locale.getDefault(),"Status:     0x%02X\n", status));
            // Voltage is stored in tenths: a byte of 29 prints as 2.9.
            stringBuilder.append(String.format(Locale.getDefault(),"Voltage:    %.1f\n", decivoltage / 10.0f));
            stringBuilder.append(String.format(Locale.getDefault(),"PAI:        %.2f\n", pai / 100.0f));
            stringBuilder.append("Seconds:    ").append(seconds).append("\n");
            stringBuilder.append("%SpO2:     ").append(spo2).append("\n");
            stringBuilder.append("Heart Rate: ").append(hr);
        } else {
            Timber.i("Unknown device for SpO2 measurment");
            for (byte byteChar : data)
                stringBuilder.append(String.format("%02X ", byteChar));
        }

        // An empty value returns "" instead of the built text.
        if (data != null && data.length > 0) {
            parseData = stringBuilder.toString();
            Timber.i(stringBuilder.toString());
        } else {
            parseData = "";
        }
        return parseData;
    }

    /**
     * Matches the first line containing "SpO2", which is the "%SpO2" line, and appends "%" to the
     * text after its first colon; with no such line it returns defaultValue.
     */
    static public String parseMeasurement(String measurement, String defaultValue) {
        boolean gotSpO2 = false;
        String spO2 = "";
        String[] parts = measurement.split(System.getProperty("line.separator"));
        for (String part : parts) {
            if (part.contains("SpO2")) {
                String[] subparts = part.split(":");
                // Example: "%SpO2:     97" splits into "%SpO2" and "     97", giving "     97%".
                spO2 = subparts[1]+"%";
                gotSpO2 = true;
                break;
            }
        }
        if (!gotSpO2) {
            Timber.i("SpO2 not found in data");
            spO2 = defaultValue;
        }
        return spO2;
    }
}
