package com.bratevik.cpm.lib.model;

/**
 * A tracked object (tag) seen at a location, with its signal strength and battery percentage.
 */
public class Safety extends BaseMeasurement {
    private String object;
    private String location;
    private int rssi;
    private int battery;

    public String getObject() {
        return object;
    }

    public String getLocation() {
        return location;
    }

    public int getRssi() {
        return rssi;
    }

    public int getBattery() {
        return battery;
    }
}
