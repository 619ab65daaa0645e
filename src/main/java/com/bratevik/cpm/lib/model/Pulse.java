/*
 * Pulse reading as an int, set only through the three-argument constructor.
 */
package com.bratevik.cpm.lib.model;

public class Pulse extends BaseMeasurement {

    private int pulse;

    public Pulse() {

    }

    public Pulse(long time, String unit, int pulse) {
        super(time, unit);
        this.pulse = pulse;
    }

    public int getPulse() {
        return pulse;
    }
}
