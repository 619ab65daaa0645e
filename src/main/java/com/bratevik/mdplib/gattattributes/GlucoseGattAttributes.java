/*
 * Maps glucose-meter service and characteristic UUIDs to device names and back, turns on updates
 * from a meter, and turns the values it receives into text. Three static tables are filled once
 * when the class loads and are then only read by the lookup methods, which return the caller's
 * default when a key is missing. setRequiredCharacteristics needs a connected GATT that already
 * lists the glucose service. It enables notification on the characteristic it is given, then
 * enables indication on the record-access characteristic and writes a command to it.
 * getMeasurement decodes each incoming value into labelled lines, and parseMeasurement takes the
 * glucose figure back out of that text.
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
public class GlucoseGattAttributes {
    /**
     * Maps a lowercase service UUID string to a device name, the reverse of services;
     * setRequiredCharacteristics reads it directly to get the name used as a key in the other two
     * tables.
     */
    private static final Map<String, String> devices = new HashMap<>();
    private static final Map<String, String> services = new HashMap<>();
    /**
     * Maps a name to a characteristic UUID string; the key with the " RACP" suffix is built in
     * setRequiredCharacteristics, so renaming a device means renaming that key too.
     */
    private static final Map<String, String> actions = new HashMap<>();

    static {
        // Devices
        devices.put("00001808-0000-1000-8000-00805f9b34fb", "Foracare Glucose");
        devices.put("00001523-1212-efde-1523-785feabcd123", "Foracare D40d");

        services.put("Foracare Glucose", "00001808-0000-1000-8000-00805f9b34fb");
        services.put("Foracare D40d", "00001523-1212-efde-1523-785feabcd123");

        actions.put("Foracare Glucose", "00002a18-0000-1000-8000-00805f9b34fb");
        actions.put("Foracare Glucose RACP", "00002a52-0000-1000-8000-00805f9b34fb");
        actions.put("Foracare D40d", "00001524-1212-efde-1523-785feabcd123");
    }

    /**
     * Keys are lowercase UUID strings, so the output of UUID.toString() matches but an uppercase
     * string falls through to defaultValue; a null id also yields defaultValue, because
     * HashMap.get(null) returns null here.
     */
    public static String getDevice(String id, String defaultValue) {
        String ret = devices.get(id);
        return ret != null ? ret : defaultValue;
    }

    public static String getService(String serviceType, String defaultValue) {
        String ret = services.get(serviceType);
        return ret != null ? ret : defaultValue;
    }

    public static String getAction(String actionType, String defaultValue) {
        String ret = actions.get(actionType);
        return ret != null ? ret : defaultValue;
    }

    /**
     * The return value reflects only the final characteristic write; both descriptor writes are
     * only logged. The call blocks its thread for about one second in total because of the two
     * pauses, and it expects the given characteristic to carry the standard client configuration
     * descriptor.
     */
    static public boolean setRequiredCharacteristics(BluetoothGatt mBluetoothGatt,
                                                     BluetoothGattCharacteristic characteristic) {
        //Foracare Glucose
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(
                UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        Timber.i("....Glucose - enable notification");
        boolean status = mBluetoothGatt.writeDescriptor(descriptor);
        if (status) {
            Timber.i("....writeDescriptor: true");
        } else {
            Timber.i("....writeDescriptor: false");
        }

        // Pauses the calling thread for 500 ms between GATT writes, so the previous write can
        // finish before the next one is issued.
        try {
            Thread.sleep(500);
        } catch (InterruptedException ex) {
            Timber.e(ex, "thread was interrupted");
            // Sets the interrupt flag again after the catch cleared it, then continues with the
            // remaining writes instead of stopping.
            Thread.currentThread().interrupt();
        }

        //Glucose also needs indications on the RACP characteristic and a command written to it.
        BluetoothGattCharacteristic RACPcharacteristic =
                mBluetoothGatt.getService(UUID.fromString(getService(devices.get(
                        "00001808-0000-1000-8000-00805f9b34fb"), "unknown")))
                        .getCharacteristic(UUID.fromString(getAction(devices.get(
                                "00001808-0000-1000-8000-00805f9b34fb") + " RACP", "unknown")));

        // The characteristic above comes from a round trip through the tables: the glucose service
        // UUID gives a device name, that name gives the same service UUID back, and the name plus
        // " RACP" gives the characteristic UUID. If a lookup misses, it yields "unknown", and
        // UUID.fromString throws IllegalArgumentException on that.
        BluetoothGattDescriptor RACPdescriptor = RACPcharacteristic.getDescriptor(
                UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
        RACPdescriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
        Timber.i("....Glucose - enable indication using RACP");
        if(mBluetoothGatt.writeDescriptor(RACPdescriptor)){
            Timber.i("....RACP writeDescriptor: true");
        } else {
            Timber.i("....RACP writeDescriptor: false");
        }

        try {
            Thread.sleep(500);
        } catch (InterruptedException ex) {
            Timber.e(ex, "thread was interrupted");
            Thread.currentThread().interrupt();
        }
        // The two command bytes are written only after indication is enabled on the same
        // characteristic; writeCharacteristic sends whatever value was last set on the object.
        byte [] data = {(byte)0x01, (byte)0x01};
        RACPcharacteristic.setValue(data);
        status = mBluetoothGatt.writeCharacteristic(RACPcharacteristic);
        Timber.i("....RACP writeCharacteristic: " + status);
        return status;
    }

    /**
     * Chooses a decoder by the characteristic's UUID: a hex dump for the 1524 characteristic and
     * for any unknown one, and labelled fields for the 2a18 measurement. Every labelled line ends
     * in "\n", and parseMeasurement splits on the line separator to find them again.
     */
    static public String getMeasurement(BluetoothGattCharacteristic characteristic) {
        //Glucose
        BluetoothLeService.dumpDeviceData(characteristic);
        byte[] data = characteristic.getValue();
        StringBuilder stringBuilder = new StringBuilder(400);
        String parseData;
        if (UUID.fromString("00001524-1212-efde-1523-785feabcd123")
                .equals(characteristic.getUuid())) {
            for (byte byteChar : data)
                stringBuilder.append(String.format("%02X ", byteChar));
        }else if (UUID.fromString("00002a18-0000-1000-8000-00805f9b34fb")
                .equals(characteristic.getUuid())) {
            // The concentration offset depends on whether flags marks a time offset. The value must
            // reach the last field read, because getIntValue returns null past the end and
            // unboxing that null throws.
            int flags = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
            // Example: flags 0x03 has bit 0 set, so the concentration is read at byte 12; flags
            // 0x00 reads it at byte 10.
            int offset = (flags & 0x01) != 0 ? 12 : 10;
            int sequenceNumber = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 1);
            int baseTimeYear = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 3);
            // The year is little-endian across bytes 3 and 4: bytes 0x34 and 0x12 give 0x34 + 0x12
            // * 256 = 0x1234.
            baseTimeYear += characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 4) * 256;
            int baseTimeMonth = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 5);
            int baseTimeDay = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 6);
            int baseTimeHour = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 7);
            int baseTimeMinute = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 8);
            // These three values are thrown away; calling intValue only makes the method throw
            // when the value is shorter than 12 bytes.
            characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 9).intValue();
            characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 10).intValue();
            characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 11).intValue();
            float glucoseConcentration = characteristic.getFloatValue(BluetoothGattCharacteristic.FORMAT_SFLOAT, offset);
            int unit = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, offset + 1);
            stringBuilder.append("Flags:        ").append(flags).append("\n");
            stringBuilder.append("Sequence:     ").append(sequenceNumber).append("\n");
            stringBuilder.append(String.format(Locale.getDefault(),"Timestamp:    %4d-%02d-%02d %02d:%02d\n",
                    baseTimeYear, baseTimeMonth, baseTimeDay, baseTimeHour, baseTimeMinute));
            // Flag bit 2 marks mol/l, else kg/l. Both become mg/dl: 1 kg/l is 100000 mg/dl, and
            // 1 mol/l of glucose (180.16 g) is 18016 mg/dl.
            float glucoseMgPerDl = glucoseConcentration * ((flags & 0x04) != 0 ? 18016 : 100000);
            // Example: 0.00095 kg/l times 100000 is 95.0, which appends 95; 0.0055 mol/l times
            // 18016 is 99.09, which rounds to 99.
            stringBuilder.append("Glucose:      ").append(Math.round(glucoseMgPerDl)).append("\n");
            stringBuilder.append("Unknown:      ").append(unit).append("\n");
        } else {
            Timber.i("Unknown device for Glucose measurment");
            for (byte byteChar : data)
                stringBuilder.append(String.format("%02X ", byteChar));
        }

        // An empty value produces an empty string rather than the text built above, and only a
        // non-empty result is logged.
        if (data != null && data.length > 0) {
            parseData = stringBuilder.toString();
            Timber.i(stringBuilder.toString());
        }else {
            parseData = "";
        }
        return parseData;
    }

    /**
     * Returns the text after the first colon of the first line containing "Glucose", with " mg/dl"
     * appended, or defaultValue when no line contains it.
     */
    static public String parseMeasurement(String measurement, String defaultValue) {
        boolean gotGlucose = false;
        String glucose = "";
        String[] parts = measurement.split(System.getProperty("line.separator"));
        for (String part : parts) {
            if (part.contains("Glucose")) {
                String[] subparts = part.split(":");
                // Example: "Glucose:      95" splits into "Glucose" and "      95", giving "
                // 95 mg/dl" with the padding kept.
                glucose = subparts[1]+" mg/dl";
                gotGlucose = true;
                break;
            }
        }
        if (!gotGlucose) {
            Timber.i("Glucose not found in data");
            glucose = defaultValue;
        }
        return glucose;
    }
}
