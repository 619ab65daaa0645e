/*
 * Glucose reading as a float, set only by the three-argument constructor; the no-arg constructor
 * leaves it 0.
 */
package com.bratevik.cpm.lib.model;

public class Glucose extends BaseMeasurement {
    private float glucose;

    public Glucose() {

    }

    public Glucose(long time, String unit, float glucose) {
        super(time, unit);
        this.glucose = glucose;

    }

    public float getGlucose() {
        return glucose;
    }
}
