/*
 * A step count measurement; time and unit go to BaseMeasurement, and the empty constructor leaves
 * steps at 0 until setSteps is called.
 */
package com.bratevik.cpm.lib.model;

public class Steps extends BaseMeasurement {
    /** -1 means no data. */
    private int steps;

    public Steps() {
    }

    public Steps(long time, String unit, int steps) {
        super(time, unit);
        this.steps = steps;
    }

    public int getSteps() {
        return steps;
    }

    public void setSteps(int steps) {
        this.steps = steps;
    }
}
