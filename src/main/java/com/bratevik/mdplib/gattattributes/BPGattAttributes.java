/*
 * Maps a blood pressure service UUID to a tag, and that tag to its service and measurement
 * characteristic. It enables indications on the characteristic and turns its raw bytes into text.
 * setRequiredCharacteristics has to succeed before the device sends values. Each value that
 * arrives then goes through getMeasurement, which builds a labelled multi-line report (or a hex
 * dump for any other characteristic), and parseMeasurement reduces that report to a
 * systolic/diastolic string. The three lookup maps are static, filled once in the static block and
 * only read afterwards.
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

/**
 * Tells lint the class uses BLE APIs from API level 18; it adds no runtime version check.
 */
@TargetApi(value = Build.VERSION_CODES.JELLY_BEAN_MR2)
public class BPGattAttributes
{
    /**
     * Service UUID string to device tag, the inverse of services.
     */
    private final static Map<String, String> devices = new HashMap<>();
    /**
     * Device tag to service UUID string.
     */
    private final static Map<String, String> services = new HashMap<>();
    /**
     * Device tag to the UUID of the characteristic whose values getMeasurement decodes.
     */
    private final static Map<String, String> actions = new HashMap<>();

    static
    {
        // One tag string links all three maps, so adding a device means one put in each map with
        // the same tag.
        String foracarebp  = "Foracare BP";
        devices.put("00001810-0000-1000-8000-00805f9b34fb",  foracarebp);
        services.put(foracarebp,   "00001810-0000-1000-8000-00805f9b34fb");
        actions.put(foracarebp,    GattAttributes.BLOOD_PRESSURE_PROFILE);
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////////
    //devices for this class
    //////////////////////////////////////////////////////////////////////////////////////////////////////
    public static String getDevice(String key, String defaultName)
    {
        // Plain string lookup, so the key must match exactly, including lower-case hex; a miss is
        // logged and defaultName is returned.
        String name = devices.get(key);
        if(name == null)
        {
            Timber.i("BPGatt: " + key + " is null");
        }
        else
        {
            Timber.i("BPGatt: " + key + " " + name);
        }
        return name == null ? defaultName : name;
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////////
    //services for this class
    //////////////////////////////////////////////////////////////////////////////////////////////////////
    public static String getService(String key, String defaultName)
    {
        // The reverse direction of getDevice: a tag goes in, a service UUID comes out, and a miss
        // gives defaultName.
        String name = services.get(key);
        if(name == null)
        {
            Timber.i("BPGatt: service is null");
        }
        else
        {
            Timber.i("BPGatt: " + name + " " + key);
        }
        return name == null ? defaultName : name;
    }


    //actions for this class
    //////////////////////////////////////////////////////////////////////////////////////////////////////
    public static String getAction(String key, String defaultName)
    {
        // A tag goes in and a characteristic UUID comes out; for the one registered tag this is
        // BLOOD_PRESSURE_PROFILE.
        String name = actions.get(key);
        if(name == null)
        {
            Timber.i("BPGatt: action is null");
        }
        else
        {
            Timber.i("BPGatt: " + name + " " + key);
        }
        return name == null ? defaultName : name;
    }


    //////////////////////////////////////////////////////////////////////////////////////////////////////
    //common attributes for this class
    //////////////////////////////////////////////////////////////////////////////////////////////////////
    public static boolean setRequiredCharacteristics(BluetoothGatt mBluetoothGatt, BluetoothGattCharacteristic characteristic)
    {
        boolean ret = false;
        // The characteristic's client configuration descriptor is what switches value delivery on.
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(GattAttributes.BLOOD_PRESSURE_CHARACTERISTIC_CONFIG));
        // Indication is written here, not notification, so each value is acknowledged; the battery
        // class writes notification instead.
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
        Timber.i("....Blood Pressure - enable indication");
        // writeDescriptor only starts an asynchronous write: true means the request was accepted,
        // and the outcome arrives later through BluetoothGattCallback.onDescriptorWrite, so
        // callers should wait for it before starting another GATT operation.
        boolean retBool = mBluetoothGatt.writeDescriptor(descriptor);
        if (retBool) {
            Timber.i("....writeDescriptor: true");
            ret = true;
        } else {
            Timber.i("....writeDescriptor: false");
        }

        return ret;
    }

    public static String getMeasurement(BluetoothGattCharacteristic characteristic)
    {
        String ret = "";

        // Logs the raw characteristic first; getValue then returns the bytes of the latest value
        // received.
        BluetoothLeService.dumpDeviceData(characteristic);
        final byte[] data = characteristic.getValue();
        final StringBuilder stringBuilder = new StringBuilder(400);

        // This characteristic has no decoded format here, so its bytes are only hex-dumped; for
        // example, bytes 0x1E and -1 give "1E FF ".
        final UUID UUID_FORA_DEVICE = UUID.fromString(GattAttributes.FORACARE_D40D_PROFILE);         //for the BP device the BLE characteristic will be 1524
        if(UUID_FORA_DEVICE.equals(characteristic.getUuid()))
        {
            for (byte byteChar : data)
            {
                stringBuilder.append(String.format("%02X ", byteChar));
            }
        }
        else if (UUID.fromString(GattAttributes.BLOOD_PRESSURE_PROFILE).equals(characteristic.getUuid()))
        {
            // Flags at 0, then three 2-byte SFLOATs at 1, 3 and 5. Flag bit 0 marks kPa values.
            // Flag bit 1 adds the timestamp at 7 to 13, and flag bit 2 adds pulse after it.
            int flags                   = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
            // SFLOAT is the 16-bit medical float format (12-bit mantissa, 4-bit exponent), which
            // getFloatValue reads little-endian.
            float systolic              = characteristic.getFloatValue(BluetoothGattCharacteristic.FORMAT_SFLOAT, 1);
            float diastolic             = characteristic.getFloatValue(BluetoothGattCharacteristic.FORMAT_SFLOAT, 3);
            float meanArterial          = characteristic.getFloatValue(BluetoothGattCharacteristic.FORMAT_SFLOAT, 5);
            // When flag bit 0 is set, all three pressures are scaled by the same factor, so the
            // report is in the single unit that parseMeasurement labels mmHg.
            if ((flags & 0x01) != 0)
            {
                systolic     *= 7.50062f;
                diastolic    *= 7.50062f;
                meanArterial *= 7.50062f;
            }
            boolean hasTimestamp        = (flags & 0x02) != 0;
            boolean hasPulse            = (flags & 0x04) != 0;
            int year                    = hasTimestamp ? characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 7) : 0;
            int year2                   = hasTimestamp ? characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 8) : 0;
            // The year is two bytes, low byte first: bytes 10 and 1 give 10 + 1 * 256 = 266;
            // without a timestamp, every date field stays 0.
            int dateYear                = year + year2 * 256;
            int dateMonth               = hasTimestamp ? characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 9) : 0;
            int dateDay                 = hasTimestamp ? characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 10) : 0;
            int dateHour                = hasTimestamp ? characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 11) : 0;
            int dateMinute              = hasTimestamp ? characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 12) : 0;
            int dateSecond              = hasTimestamp ? characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 13) : 0;
            // With a timestamp, pulse follows its 7 bytes at offset 14; without one, pulse sits
            // right after the pressures at offset 7.
            float pulseRate             = hasPulse ? characteristic.getFloatValue(BluetoothGattCharacteristic.FORMAT_SFLOAT, hasTimestamp ? 14 : 7) : 0f;

            // Each line is a label, a colon, padding and a value, ended by "\n"; parseMeasurement
            // takes the text after the first colon of the Systolic and Diastolic lines.
            stringBuilder.append("Flags:        " + flags + "\n");
            // Adding 0.5 before the int cast rounds positive values to the nearest whole number:
            // 119.6 gives 120 and 119.4 gives 119.
            stringBuilder.append("Systolic:     " + (int)(systolic+0.5) + "\n");
            stringBuilder.append("Diastolic:    " + (int)(diastolic+0.5) + "\n");
            // MAP keeps one decimal and uses the default locale, so its separator may be a comma;
            // parseMeasurement ignores this line.
            stringBuilder.append("MAP:          " + String.format(Locale.getDefault(),"%.01f\n",meanArterial));
            if (hasTimestamp)
            {
                stringBuilder.append(String.format(Locale.getDefault(),"Timestamp:    %4d-%02d-%02d %02d:%02d:%02d\n", dateYear, dateMonth, dateDay, dateHour, dateMinute, dateSecond));
            }
            if (hasPulse)
            {
                stringBuilder.append("Heart Rate:   " + (int)(pulseRate+0.5) + "\n");
            }
        }
        else
        {
            // Any other characteristic falls back to the same hex dump, after a log line.
            Timber.i("Unknown device for Blood Pressure measurment");
            for (byte byteChar : data)
            {
                stringBuilder.append(String.format("%02X ", byteChar));
            }
        }

        // The report is returned only when bytes arrived; with null or empty data the caller gets
        // "".
        if (data != null && data.length > 0)
        {
            Timber.i(stringBuilder.toString());
            ret = stringBuilder.toString();
        }

        return ret;
    }

    public static String parseMeasurement(String log, String unable)
    {
        // Splits the report on the system line separator and checks each line for a label anywhere
        // in it.
        String[] lines = log.split(System.getProperty("line.separator"));
        String ret = "";
        StringBuilder bldr = new StringBuilder();
        for(String line : lines)
        {
            Timber.i("line = " + line);
            if(line.contains("Systolic"))
            {
                // The text after the first colon is kept as is, padding included: "Systolic:
                // 120" yields "     120".
                String[] vals = line.split(":");
                bldr.append(vals[1]);
                Timber.i("found systolic " + vals[1]);
                bldr.append("/");
            }
            if(line.contains("Diastolic"))
            {
                String[] vals = line.split(":");
                bldr.append(vals[1]);
                Timber.i("found diastolic " + vals[1]);
                // With both lines present, in order, the result reads like "     120/     80 mmHg
                // ".
                bldr.append(" mmHg  ");
            }
        }
        // An empty builder means neither label was found, so the caller's unable text is returned
        // instead.
        if(bldr.length() > 0)
        {
            ret = bldr.toString();
        }
        else
        {
            Timber.i("blood pressure not found in data");  
            ret = unable;
        }

        return ret;
    }

}
