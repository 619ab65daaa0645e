/*
 * Oxygen saturation reading as an int, set only through the three-argument constructor; the no-arg
 * form leaves it 0.
 */
package com.bratevik.cpm.lib.model;

public class SpO2 extends BaseMeasurement {
    private int oxygenSaturation;

    public SpO2() {
    }

    public SpO2(long time, String unit, int oxygenSaturation) {
        super(time, unit);
        this.oxygenSaturation = oxygenSaturation;
    }

    public int getOxygenSaturation() {
        return oxygenSaturation;
    }
}
