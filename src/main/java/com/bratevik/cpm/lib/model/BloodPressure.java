/*
 * A blood pressure reading: integer systolic and diastolic values, with the time and unit kept by
 * BaseMeasurement. The empty constructor leaves both values at 0.
 */
package com.bratevik.cpm.lib.model;

public class BloodPressure extends BaseMeasurement {
    private int systolic;
    private int diastolic;

    public BloodPressure() {
    }

    public BloodPressure(long time, String unit, int systolic, int diastolic) {
        super(time, unit);
        this.systolic = systolic;
        this.diastolic = diastolic;
    }

    public int getSystolic() {
        return systolic;
    }

    public int getDiastolic() {
        return diastolic;
    }
}
