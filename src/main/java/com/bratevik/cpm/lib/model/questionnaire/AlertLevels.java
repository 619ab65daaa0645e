/*
 * Red and yellow alert level values, readable only through getters.
 */
package com.bratevik.cpm.lib.model.questionnaire;

public class AlertLevels {
    private float red;
    private float yellow;

    public float getRed() {
        return red;
    }

    public float getYellow() {
        return yellow;
    }
}
