/*
 * Registers a battery level tag against the battery service UUID, its characteristic UUID and a
 * set of accepted advertised device names. It then enables notifications on that characteristic
 * and formats the one-byte value. Name-based callers check a name with validateName and reach the
 * service or characteristic through getServiceFromName or getActionFromName, which go from name to
 * tag to UUID. getMeasurement and parseMeasurement then turn each notified value into "Battery
 * Level:n" and then "n%". The four maps are static, filled once at class load and only read
 * afterwards.
 */
package com.bratevik.mdplib.gattattributes;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.os.Build;

import com.bratevik.mdplib.services.BluetoothLeService;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import timber.log.Timber;

/**
 * Tells lint the BLE APIs used need API level 18; there is no runtime check.
 */
@TargetApi(value = Build.VERSION_CODES.JELLY_BEAN_MR2)
public class BatteryLevelAttributes
{
    /**
     * Parsed once at class load; it appears only in the log line of setRequiredCharacteristics.
     */
    private final static UUID UUID_BATTERY_LEVEL_PROFILE = UUID.fromString(GattAttributes.BATTERY_LEVEL_PROFILE);

    /**
     * Service UUID string to tag.
     */
    private final static Map<String, String> devices = new HashMap<>();
    /**
     * Advertised device name to tag; this is the set validateName accepts.
     */
    private final static Map<String, String> names = new HashMap<>();
    /**
     * Tag to service UUID string.
     */
    private final static Map<String, String> services = new HashMap<>();
    /**
     * Tag to characteristic UUID string, the same value as BATTERY_LEVEL_PROFILE.
     */
    private final static Map<String, String> actions = new HashMap<>();

    static
    {
        // Every entry uses this one tag, which is what links a registered name to its service and
        // characteristic.
        String batteryTag = "Battery Level";
        devices.put("0000180f-0000-1000-8000-00805f9b34fb", batteryTag);
        names.put("Oone", batteryTag);
        names.put("COOBIT", batteryTag);
        services.put(batteryTag,   "0000180f-0000-1000-8000-00805f9b34fb");
        actions.put(batteryTag,    "00002a19-0000-1000-8000-00805f9b34fb");
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////////
    //devices for this class
    //////////////////////////////////////////////////////////////////////////////////////////////////////
    public static String getDevice(String key, String defaultName)
    {
        // An exact string match on the service UUID; a miss is logged and gives defaultName.
        String name = devices.get(key);
        if(name == null)
        {
            Timber.i("device battery: " + key + " is null");
        }
        else
        {
            Timber.i("device battery: " + key + " " + name);
        }
        return name == null ? defaultName : name;
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////////
    //services for this class
    //////////////////////////////////////////////////////////////////////////////////////////////////////
    public static String getService(String key, String defaultName)
    {
        // A tag goes in and a service UUID comes out; a miss gives defaultName.
        String name = services.get(key);
        if(name == null)
        {
            Timber.i("service battery: service is null");
        }
        else
        {
            Timber.i("service battery: " + name + " " + key);
        }
        return name == null ? defaultName : name;
    }


    //actions for this class
    //////////////////////////////////////////////////////////////////////////////////////////////////////
    public static String getAction(String key, String defaultName)
    {
        // A tag goes in and a characteristic UUID comes out; a miss gives defaultName.
        String name = actions.get(key);
        if(name == null)
        {
            Timber.i("action battery: action is null");
        }
        else
        {
            Timber.i("action battery: " + name + " " + key);
        }
        return name == null ? defaultName : name;
    }

    //names for this class
    //////////////////////////////////////////////////////////////////////////////////////////////////////
    public static String getName(String key, String defaultName)
    {
        // Either registered name gives the battery tag; any other name gives defaultName.
        String name = names.get(key);
        if(name == null)
        {
            Timber.i("name battery: name is null");
        }
        else
        {
            Timber.i("name battery: " + name + " " + key);
        }
        return name == null ? defaultName : name;
    }

    public static boolean validateName(String name)
    {
        boolean retVal = false;
        // Matching is exact and case-sensitive, and a null name never matches because equals(null)
        // is false; the loop stops at the first hit.
        Set<String> keys = names.keySet();
        for(String key : keys)
        {
            Timber.i("battery key: " + key);
            if(key.equals(name))
            {
                Timber.i("battery validated name: " + name);
                retVal = true;
                break;
            }
        }

        if(retVal == false)
            Timber.i("battery not a valid name: " + name);

        return retVal;
    }

    public static String getActionFromName(String name)
    {
        // Returned unchanged when the name is not registered.
        String retVal = "unknown";
        //search the known device names for a match, then use its tag to look up the action
        Set<String> keys = names.keySet();
        // The walk over the key set stands in for a direct get; at most one key can equal the
        // name, so it is a single lookup.
        for(String key : keys)
        {
            if(key.equals(name))
            {
                // Resolution goes in two steps: a registered name gives the battery tag, and the
                // tag gives the characteristic UUID.
                String actiontag = getName(key, "unknown");
                // "unknown" is also getName's default here, so a tag with that exact text would be
                // treated as a miss.
                if(actiontag.equals("unknown") == false)
                {
                    retVal = getAction(actiontag, "unknown");
                    Timber.i("battery action set for name: " + retVal  + "::::" + name);
                    break;
                }
                else
                {
                    Timber.i("invalid action tag: " + actiontag);
                }
            }
        }

        return retVal;
    }

    public static String getServiceFromName(String name)
    {
        // Returned unchanged when the name is not registered.
        String retVal = "unknown";
        //search the known device names for a match, then use its tag to look up the service
        Set<String> keys = names.keySet();
        for(String key : keys)
        {
            if(key.equals(name))
            {
                // Same name-to-tag step as getActionFromName, but here the tag selects the service
                // UUID.
                String servicetag = getName(key, "unknown");
                if(servicetag.equals("unknown") == false)
                {
                    retVal = getService(servicetag, "unknown");
                    Timber.i("battery action set for name: " + retVal  + "::::" + name);
                    break;
                }
                else
                {
                    Timber.i("invalid service tag: " + servicetag);
                }
            }
        }

        return retVal;
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////////
    //common attributes for this class
    //////////////////////////////////////////////////////////////////////////////////////////////////////
    public static boolean setRequiredCharacteristics(BluetoothGatt mBluetoothGatt, BluetoothGattCharacteristic characteristic)
    {
        boolean ret = false;
        Timber.i("...." + UUID_BATTERY_LEVEL_PROFILE + "...." + characteristic.getUuid());
        // The client configuration descriptor that switches delivery on for this characteristic.
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(GattAttributes.BATTERY_LEVEL_CHARACTERISTIC_CONFIG));
        // Notification, unlike the indication used for blood pressure, is not acknowledged.
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        Timber.i("....Battery Level - enable notification");
        // Only starts the asynchronous write; the result arrives later through
        // BluetoothGattCallback.onDescriptorWrite.
        boolean retBool = mBluetoothGatt.writeDescriptor(descriptor);
        if (retBool) {
            Timber.i("writeDescriptor: true");
            ret = true;
        } else {
            Timber.i("writeDescriptor: false");
        }

        return ret;
    }

    public static String getMeasurement(BluetoothGattCharacteristic characteristic)
    {
        String ret = "";

        BluetoothLeService.dumpDeviceData(characteristic);
        final byte[] data = characteristic.getValue();
        final StringBuilder stringBuilder = new StringBuilder();

        //for the battery level the format is UINT 8
        int level = (data != null && data.length > 0) ? characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0) : 0;
        // There is no space after the colon, so parseMeasurement's split turns "Battery Level:87"
        // into "87%".
        stringBuilder.append("Battery Level:" + level + "\n");

        // With null or empty data the caller gets "", not a level of 0.
        if (data != null && data.length > 0)
        {
            Timber.i(stringBuilder.toString());
            ret = stringBuilder.toString();
        }

        return ret;
    }

    public static String parseMeasurement(String log, String unable)
    {
        // Splits on the system line separator; the report from getMeasurement ends its line with
        // "\n".
        String[] lines = log.split(System.getProperty("line.separator"));
        String ret = "";
        boolean found = false;
        for(String line : lines)
        {
            // Only the first line containing "Battery" is used; the break skips any later match.
            if(line.contains("Battery"))
            {
                String[] vals = line.split(":");
                // Everything between the first and second colon is kept, with a percent sign
                // added.
                ret = vals[1] + "%";
                found = true;
                break;
            }
        }

        // With no matching line, the caller's unable text comes back.
        if(found == false)
        {
            Timber.i("Battery level not found in data");
            ret = unable;
        }

        return ret;
    }
}
