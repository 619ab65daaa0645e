/*
 * Measurement with only the inherited time and unit, and no value of its own.
 */
package com.bratevik.cpm.lib.model;

public class Ecg extends BaseMeasurement {

    public Ecg() {

    }

    public Ecg(long time, String unit) {
        super(time, unit);
    }

}
