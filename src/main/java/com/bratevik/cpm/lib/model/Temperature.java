/*
 * Temperature reading as a float, set only through the three-argument constructor; the no-arg form
 * leaves it 0.
 */
package com.bratevik.cpm.lib.model;

public class Temperature extends BaseMeasurement {
    private float temperature;

    public Temperature() {
    }

    public Temperature(long time, String unit, float temperature) {
        super(time, unit);
        this.temperature = temperature;
    }

    public float getTemperature() {
        return temperature;
    }
}
