/*
 * Abstract base for timestamped measurements, holding a unit string and a Joda DateTime that
 * subclasses fill through the (millis, unit) constructor or the setters.
 */
package com.bratevik.cpm.lib.model;

import org.joda.time.DateTime;

public abstract class BaseMeasurement {

    private String unit;
    private DateTime time;

    public BaseMeasurement() { }

    public BaseMeasurement(long time, String unit) {
        this.time = new DateTime(time);
        this.unit = unit;
    }

    public String getUnit() {
        return unit;
    }

    public DateTime getTime() {
        return time;
    }

    /**
     * Throws NullPointerException if no time was set, as after the no-arg constructor.
     */
    public long getTimeMillis() {
        return time.getMillis();
    }

    public void setTime(DateTime time) {
        this.time = time;
    }

    public void setTime(long time) {
        setTime(new DateTime(time));
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }
}
