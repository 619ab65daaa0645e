/*
 * Maps UUIDs of blood-pressure and pulse-oximetry devices to names and back, turns on updates from
 * them, and formats their readings as text. The three static tables are filled once when the class
 * loads; each lookup logs its result and falls back to the caller's default on a miss.
 * setRequiredCharacteristics decides by the characteristic's UUID whether to enable notification
 * or indication on it. getMeasurement decodes a value by that same UUID into labelled lines, and
 * parseMeasurement extracts the heart-rate figure from that text. Both the blood-pressure and the
 * oximetry decoders write a "Heart Rate" line, so one parser serves both.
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
public class HRGattAttributes {
    /**
     * Maps a lowercase service UUID string to a device name; getService maps the name back to the
     * same UUID.
     */
    private static final Map<String, String> devices = new HashMap<>();
    private static final Map<String, String> services = new HashMap<>();
    /**
     * Maps a device name to the UUID string of the characteristic whose values getMeasurement
     * decodes.
     */
    private static final Map<String, String> actions = new HashMap<>();

    static {
        // Devices
        devices.put("46a970e0-0d5f-11e2-8b5e-0002a5d5c51b", "Nonin Oximetry");
        devices.put("00001810-0000-1000-8000-00805f9b34fb", "Foracare BP");

        services.put("Nonin Oximetry", "46a970e0-0d5f-11e2-8b5e-0002a5d5c51b");
        services.put("Foracare BP", "00001810-0000-1000-8000-00805f9b34fb");

        actions.put("Nonin Oximetry", "0aad7ea0-0d60-11e2-8e3c-0002a5d5c51b");
        actions.put("Foracare BP", "00002a35-0000-1000-8000-00805f9b34fb");
    }

    /**
     * Logs every lookup, hit or miss, before returning; a null or uppercase id misses and returns
     * defaultValue.
     */
    public static String getDevice(String id, String defaultValue) {
        String ret = devices.get(id);
        if (ret == null) {
            Timber.i("HRGatt: " + id+ "is null");
        } else {
            Timber.i("HRGatt: " + id+ " " + ret);
        }
        return ret != null ? ret : defaultValue;
    }

    public static String getService(String serviceType, String defaultValue) {
        String ret = services.get(serviceType);
        if (ret == null) {
            Timber.i("HRGatt: service is null");
        } else {
            Timber.i("HRGatt: " + ret+ " " + serviceType);
        }
        return ret != null ? ret : defaultValue;
    }

    public static String getAction(String actionType, String defaultValue) {
        String ret = actions.get(actionType);
        if (ret == null) {
            Timber.i("HRGatt: action is null");
        } else {
            Timber.i("HRGatt: " + ret+ " " + actionType);
        }
        return ret != null ? ret : defaultValue;
    }

    /**
     * Only three characteristic UUIDs get a descriptor write; any other UUID returns false without
     * touching the GATT. Unlike the glucose setup, this method issues a single write and does not
     * pause.
     */
    static public boolean setRequiredCharacteristics(BluetoothGatt mBluetoothGatt,
                                                     BluetoothGattCharacteristic characteristic) {

        UUID UUID_NONIN_PULSE_OX_PROFILE = UUID.fromString("0aad7ea0-0d60-11e2-8e3c-0002a5d5c51b");
        UUID UUID_FORACARE_D40D_PROFILE = UUID.fromString("00001524-1212-efde-1523-785feabcd123");
        UUID UUID_BLOOD_PRESSURE_PROFILE = UUID.fromString("00002a35-0000-1000-8000-00805f9b34fb");

        // Stays false when no branch matches, so the caller cannot tell an unknown characteristic
        // from a rejected write.
        boolean status = false;
        //Nonin as device
        if(UUID_NONIN_PULSE_OX_PROFILE.equals(characteristic.getUuid())) {
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(
                    UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
            // The first two branches ask for notifications, which arrive unacknowledged; only the
            // blood-pressure branch asks for indications.
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            Timber.i("....Nonin - enable notification");
            status = mBluetoothGatt.writeDescriptor(descriptor);
            if (status) {
                Timber.i("....writeDescriptor: true");
            } else {
                Timber.i("....writeDescriptor: false");
            }
        } else if(UUID_FORACARE_D40D_PROFILE.equals(characteristic.getUuid())) {
            //Foracare D40d as device
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(
                    UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            Timber.i("....D40d - enable notification");
            status = mBluetoothGatt.writeDescriptor(descriptor);
            if (status) {
                Timber.i("....writeDescriptor: true");
            } else {
                Timber.i("....writeDescriptor: false");
            }
        } else if(UUID_BLOOD_PRESSURE_PROFILE.equals(characteristic.getUuid())) {
            //Blood Pressure
            Timber.i("...."+UUID_BLOOD_PRESSURE_PROFILE+"...."+characteristic.getUuid());
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(
                    UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
            Timber.i("....Foracare BP - enable indication");
            status = mBluetoothGatt.writeDescriptor(descriptor);
            if (status) {
                Timber.i("writeDescriptor: true");
            } else {
                Timber.i("writeDescriptor: false");
            }
        }

        return status;
    }

    /**
     * Chooses a decoder by UUID: a hex dump for 1524 and for unknown characteristics, a fixed
     * field layout for 2a35, and another fixed layout for the oximetry characteristic.
     */
    public static String getMeasurement(BluetoothGattCharacteristic characteristic) {
        BluetoothLeService.dumpDeviceData(characteristic);
        byte[] data = characteristic.getValue();
        StringBuilder stringBuilder = new StringBuilder(400);
        String parseData;
        if (UUID.fromString("00001524-1212-efde-1523-785feabcd123")
            .equals(characteristic.getUuid())) {
            for (byte byteChar : data)
                stringBuilder.append(String.format("%02X ", byteChar));
        } else if (UUID.fromString("00002a35-0000-1000-8000-00805f9b34fb")
            .equals(characteristic.getUuid())) {
            // The layout is fixed: three two-byte SFLOAT pressures at offsets 1, 3 and 5, a
            // seven-byte time at 7 to 13, and the pulse at 14, so a value must be at least 16
            // bytes. The flags are printed but do not change any offset.
            int flags = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);

            float systolic = characteristic.getFloatValue(BluetoothGattCharacteristic.FORMAT_SFLOAT, 1);
            float diastolic = characteristic.getFloatValue(BluetoothGattCharacteristic.FORMAT_SFLOAT, 3);
            float map = characteristic.getFloatValue(BluetoothGattCharacteristic.FORMAT_SFLOAT, 5);

            // The year is low byte plus high byte times 256, as in the glucose decoder.
            int year = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 7);
            year += characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 8) * 256;
            int mon = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 9);
            int day = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 10);
            int hour = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 11);
            int min = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 12);
            int sec = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 13);

            float pulse = characteristic.getFloatValue(BluetoothGattCharacteristic.FORMAT_SFLOAT, 14);
            stringBuilder.append("Flags:        ").append(flags).append("\n");
            // Adding 0.5 and truncating rounds a non-negative reading: 119.5 becomes 120 and 119.4
            // becomes 119.
            stringBuilder.append("Systolic:     ").append((int)(systolic + 0.5)).append("\n");
            stringBuilder.append("Diastolic:    ").append((int)(diastolic + 0.5)).append("\n");
            // The mean pressure keeps one decimal place, and the default locale may print it with
            // a comma.
            stringBuilder.append(String.format(Locale.getDefault(),"MAP:          %.01f\n", map));
            stringBuilder.append(String.format(Locale.getDefault(),"Timestamp:    %4d-%02d-%02d %02d:%02d:%02d\n", year,mon,day,hour,min,sec));
            stringBuilder.append("Heart Rate:   ").append((int)(pulse + 0.5)).append("\n");
        } else if (UUID.fromString("0aad7ea0-0d60-11e2-8e3c-0002a5d5c51b")
            .equals(characteristic.getUuid())) {
            // The oximetry fields are single bytes or big-endian pairs, high byte first, unlike
            // the little-endian year above, and they take up bytes 0 to 9.
            int length = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
            int status = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 1);
            int decivoltage = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 2);
            // Example: bytes 0x01 and 0x2C give 1 * 256 + 44 = 300, which is printed as PAI 3.00
            // after dividing by 100.
            int pai = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 3) * 256 + characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 4);
            int seconds = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 5) * 256 + characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 6);
            int spo2 = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 7);
            int hr = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 8) * 256 + characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 9);
            stringBuilder.append("Length:     ").append(length).append("\n");
            stringBuilder.append(String.format(Locale.getDefault(),"Status:     0x%02X\n", status));
            // The byte holds tenths of a volt: 30 prints as 3.0.
            stringBuilder.append(String.format(Locale.getDefault(),"Voltage:    %.1f\n", decivoltage / 10.0f));
            stringBuilder.append(String.format(Locale.getDefault(),"PAI:        %.2f\n", pai / 100.0f));
            stringBuilder.append("Seconds:    ").append(seconds).append("\n");
            stringBuilder.append("%SpO2:     ").append(spo2).append("\n");
            // This last line has no trailing "\n", so the heart rate ends the string.
            stringBuilder.append("Heart Rate: ").append(hr);
        } else {
            Timber.i("Unknown device for Heart Rate measurment");
            for (byte byteChar : data)
                stringBuilder.append(String.format("%02X ", byteChar));
        }

        // As in the glucose decoder, an empty value returns "" and skips the log.
        if (data != null && data.length > 0) {
            parseData = stringBuilder.toString();
            Timber.i(stringBuilder.toString());
        } else {
            parseData = "";
        }
        return parseData;
    }

    /**
     * Takes the first line containing "Heart Rate" and returns its text after the first colon plus
     * " BPM"; otherwise it returns defaultValue.
     */
    static public String parseMeasurement(String measurement, String defaultValue) {
        boolean gotHeartRate = false;
        String heartRate = "";
        String[] parts = measurement.split(System.getProperty("line.separator"));
        for (String part : parts) {
            if (part.contains("Heart Rate")) {
                String[] subparts = part.split(":");
                // Example: "Heart Rate:   72" gives "   72 BPM"; any later colon on the line would
                // cut the value short, because only subparts[1] is kept.
                heartRate = subparts[1]+" BPM";
                gotHeartRate = true;
                break;
            }
        }
        if (!gotHeartRate) {
            Timber.i("Heart Rate not found in data");
            heartRate = defaultValue;
        }
        return heartRate;
    }
}
