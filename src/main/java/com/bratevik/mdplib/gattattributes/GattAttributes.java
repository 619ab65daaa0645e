/*
 * Holds UUID strings for the services and characteristics the library handles, plus a table of
 * readable labels keyed by UUID string. The per-device classes use the *_PROFILE constants to
 * choose which characteristic to read, and the *_CHARACTERISTIC_CONFIG constants to find the
 * descriptor that switches updates on. lookup reads the table, which is filled once at class load
 * and only read afterwards.
 */
package com.bratevik.mdplib.gattattributes;

import java.util.HashMap;

/**
 * UUID constants and readable names for the known GATT services and characteristics.
 */
public class GattAttributes
{

    /**
     * UUIDs here use the full 128-bit lower-case form, which UUID.toString also produces, so they
     * compare equal to strings taken from a characteristic's UUID.
     */
    public static final String GLUCOSE_PROFILE = "00002a18-0000-1000-8000-00805f9b34fb";
    public static final String GLUCOSE_RACP = "00002a52-0000-1000-8000-00805f9b34fb";
    /**
     * Every config constant except the one set to "unknown" holds this same descriptor UUID; the
     * separate names only tie each profile to its descriptor where it is used.
     */
    public static final String GLUCOSE_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";

    /**
     * BatteryLevelAttributes enables notifications on this characteristic and reads one byte from
     * it.
     */
    public static final String BATTERY_LEVEL_PROFILE = "00002a19-0000-1000-8000-00805f9b34fb";
    public static final String BATTERY_LEVEL_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";
  
    /**
     * BPGattAttributes enables indications on this characteristic and decodes its flags,
     * pressures, timestamp and pulse.
     */
    public static final String BLOOD_PRESSURE_PROFILE = "00002a35-0000-1000-8000-00805f9b34fb";
    public static final String BLOOD_PRESSURE_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";
           
    /**
     * A 128-bit UUID outside the standard Bluetooth base; BPGattAttributes only hex-dumps values
     * from it.
     */
    public static final String FORACARE_D40D_PROFILE = "00001524-1212-efde-1523-785feabcd123";
    public static final String FORACARE_D40D_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";           

    /**
     * Temperature characteristic, listed in the table with its own label.
     */
    public static final String TEMPERATURE_PROFILE = "00002a1c-0000-1000-8000-00805f9b34fb";
    public static final String TEMPERATURE_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";           

    /**
     * A 128-bit UUID outside the standard base; the table lists it as a measurement
     * characteristic.
     */
    public static final String NONIN_PULSE_OX_PROFILE = "0aad7ea0-0d60-11e2-8e3c-0002a5d5c51b";
    public static final String NONIN_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";
           
    //////////////////////////////////////////////////////////////////////////////////////////
    // these are misfit specifics
    //////////////////////////////////////////////////////////////////////////////////////////
    public static final String MISFIT_ACTIVITY_PROFILE = "unknown";
    /**
     * Holds the text "unknown", not a UUID, so UUID.fromString throws IllegalArgumentException on
     * it; it can only be compared as a string.
     */
    public static final String MISFIT_CHARACTERISTIC_CONFIG = "unknown";
    
   //////////////////////////////////////////////////////////////////////////////////////////
    // these are pebblebee specifics
    //////////////////////////////////////////////////////////////////////////////////////////
    public static final String PEBBLE_BEE_PROFILE = "00001802-0000-1000-8000-00805f9b34fb";
    /**
     * Same descriptor UUID as the other config constants.
     */
    public static final String PEBBLE_BEE_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";

    /**
     * Distinct read and write characteristic UUIDs; the table lists both next to a fc00 service
     * entry.
     */
    public static final String PE802_READ_PROFILE = "0000fc20-0000-1000-8000-00805f9b34fb";
    public static final String PE802_WRITE_PROFILE = "0000fc21-0000-1000-8000-00805f9b34fb";
    public static final String PE802_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";

    /**
     * UUID string to label; keys are compared as strings, so an upper-case or short-form UUID
     * misses.
     */
    private static final HashMap<String, String> attributes = new HashMap<>();
    
    /**
     * Filled once when the class loads; no key is put twice, so no label is overwritten.
     */
    static 
    {
        // Services.
        attributes.put("00001800-0000-1000-8000-00805f9b34fb", "Generic Access 1800 Service");
        attributes.put("00001801-0000-1000-8000-00805f9b34fb", "Generic Attribute 1801 Service");
        attributes.put("00001802-0000-1000-8000-00805f9b34fb", "PebbleBee 1802 Service");
        attributes.put("00001803-0000-1000-8000-00805f9b34fb", "PebbleBee 1803 Service");
        attributes.put("00001804-0000-1000-8000-00805f9b34fb", "PebbleBee 1804 Service");
        attributes.put("00001805-0000-1000-8000-00805f9b34fb", "Generic Current Time 1805 Service");
        attributes.put("00001808-0000-1000-8000-00805f9b34fb", "Foracare Glucose 1808 Service");
        attributes.put("00001809-0000-1000-8000-00805f9b34fb", "Foracare Temperature 1809 Service");
        attributes.put("0000180a-0000-1000-8000-00805f9b34fb", "Device Information 180a Service");
        attributes.put("0000180f-0000-1000-8000-00805f9b34fb", "Battery Status 180f Service");
        attributes.put("00001810-0000-1000-8000-00805f9b34fb", "Foracare TnG and D40d BP 1810 Service");
        attributes.put("46a970e0-0d5f-11e2-8b5e-0002a5d5c51b", "Nonin Oximetry Service");
        attributes.put("00001523-1212-efde-1523-785feabcd123", "Foracare 1523 Service");
        attributes.put("3dda0001-957f-7d4a-34a6-74696673696d", "Misfit 0001 Service");
        attributes.put("0000fc00-0000-1000-8000-00805f9b34fb", "PE802 fc00 Service");

        // Characteristics.
        attributes.put("00002a00-0000-1000-8000-00805f9b34fb", "Device Name");
        // A map key holds one label, so a label that names several devices covers one UUID shared
        // by all of them.
        attributes.put("00002a01-0000-1000-8000-00805f9b34fb", "Appearance");
        attributes.put("00002a04-0000-1000-8000-00805f9b34fb", "Foracare, Misfit, PE802 and PebbleBee 2a04");
        attributes.put("00002a05-0000-1000-8000-00805f9b34fb", "Foracare and PE802 2a05");
        attributes.put("00002a06-0000-1000-8000-00805f9b34fb", "PebbleBee Security 2a06");
        attributes.put("00002a07-0000-1000-8000-00805f9b34fb", "PebbleBee Tx Power Measurement 2a07");
        attributes.put("00002a18-0000-1000-8000-00805f9b34fb", "Foracare TnG Glucose Measurement 2a18");
        attributes.put("00002a19-0000-1000-8000-00805f9b34fb", "battery status value 2a19");
        attributes.put("00002a1c-0000-1000-8000-00805f9b34fb", "Foracare Temperature Measurement 2a1c");
        attributes.put("00002a23-0000-1000-8000-00805f9b34fb", "Foracare (TnG BP and D40d) and PE802 2a23");
        attributes.put("00002a24-0000-1000-8000-00805f9b34fb", "Model Number String 2a24");
        attributes.put("00002a25-0000-1000-8000-00805f9b34fb", "Serial Number String 2a25");
        attributes.put("00002a26-0000-1000-8000-00805f9b34fb", "Firmware Revision String 2a26");
        attributes.put("00002a27-0000-1000-8000-00805f9b34fb", "Misfit and pebbleBee 2a27");
        attributes.put("00002a28-0000-1000-8000-00805f9b34fb", "Software Revision String 2a28");
        attributes.put("00002a29-0000-1000-8000-00805f9b34fb", "Foracare (TnG BP, D40d BP and TnG Glucose) and PebbleBee 2a29");
        attributes.put("00002a35-0000-1000-8000-00805f9b34fb", "Foracare TnG and D40d BP Measurement 2a35");
        attributes.put("00002a49-0000-1000-8000-00805f9b34fb", "Foracare Tng and D40d BP 2a49");
        attributes.put("00002a50-0000-1000-8000-00805f9b34fb", "Misfit and PebbleBee 2a50");
        attributes.put("00002a51-0000-1000-8000-00805f9b34fb", "Foracare Glucose 2a51");
        attributes.put("00002a52-0000-1000-8000-00805f9b34fb", "Foracare Glucose 2a52");
        attributes.put("0aad7ea0-0d60-11e2-8e3c-0002a5d5c51b", "Nonin Oximetry Measurement");
        attributes.put("00001524-1212-efde-1523-785feabcd123", "Foracare (IR20, D40d BP, TnG BP, TnG Glucose) 1524");
        attributes.put("1447af80-0d60-11e2-88b6-0002a5d5c51b", "Nonin Control Point");
        attributes.put("3dda0002-957f-7d4a-34a6-74696673696d", "Misfit 0002");
        attributes.put("3dda0003-957f-7d4a-34a6-74696673696d", "Misfit 0003");
        attributes.put("3dda0004-957f-7d4a-34a6-74696673696d", "Misfit 0004");
        attributes.put("3dda0005-957f-7d4a-34a6-74696673696d", "Misfit 0005");
        attributes.put("0000fc20-0000-1000-8000-00805f9b34fb", "PE802 fc20");
        attributes.put("0000fc21-0000-1000-8000-00805f9b34fb", "PE802 fc21");
    }

    /**
     * Unlike the per-device classes, a miss here is not logged; defaultName comes back unchanged
     * for any UUID not in the table.
     */
    public static String lookup(String uuid, String defaultName) 
    {
        String name = attributes.get(uuid);
        return name == null ? defaultName : name;
    }
}
