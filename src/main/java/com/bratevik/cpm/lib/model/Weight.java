/*
 * Weight reading as a float, set only through the three-argument constructor; the no-arg form
 * leaves it 0.
 */
package com.bratevik.cpm.lib.model;

public class Weight extends BaseMeasurement {

    private float weight;

    public Weight(){

    }

    public Weight(long time, String unit, float weight){
        super(time,unit);
        this.weight = weight;
    }

    public float getWeight() {
        return weight;
    }
}
