/*
 * Records a presence reading for a location: a current, first and last RSSI, first and last seen
 * times, and an appearance count, on top of the inherited time. Every field has a setter, so a
 * reading can be built empty and filled in later.
 */
package com.bratevik.cpm.lib.model;

import org.joda.time.DateTime;

public class Presence extends BaseMeasurement {
    private String location;
    private int rssi;
    private int firstRssi;
    private int lastRssi;
    private DateTime firstTime;
    private DateTime lastTime;
    private int appearance;

    /**
     * Stamps the current system time and leaves location and both times null and the numeric
     * fields 0.
     */
    public Presence() {
        this(System.currentTimeMillis(), null, 0, 0, 0, null, null, 0);
    }

    /**
     * Always passes an empty unit. firstTime and lastTime are boxed millis; a null leaves the
     * matching DateTime null, so getFirstTime and getLastTime can return null.
     */
    public Presence(long time, String location, int firstRssi, int lastRssi, int rssi, Long firstTime, Long lastTime, int appearance) {
        super(time, "");
        this.rssi = rssi;
        this.location = location;
        this.firstRssi = firstRssi;
        this.lastRssi = lastRssi;
        if (firstTime != null)
            this.firstTime = new DateTime(firstTime);
        if (lastTime != null)
            this.lastTime = new DateTime(lastTime);
        this.appearance = appearance;
    }

    public int getRssi() {
        return rssi;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public int getFirstRssi() {
        return firstRssi;
    }

    public void setFirstRssi(int firstRssi) {
        this.firstRssi = firstRssi;
    }

    public int getLastRssi() {
        return lastRssi;
    }

    public void setLastRssi(int lastRssi) {
        this.lastRssi = lastRssi;
    }

    public DateTime getFirstTime() {
        return firstTime;
    }

    public void setFirstTime(DateTime firstTime) {
        this.firstTime = firstTime;
    }

    public DateTime getLastTime() {
        return lastTime;
    }

    public void setLastTime(DateTime lastTime) {
        this.lastTime = lastTime;
    }

    public int getAppearance() {
        return appearance;
    }

    public void setAppearance(int appearance) {
        this.appearance = appearance;
    }
}
