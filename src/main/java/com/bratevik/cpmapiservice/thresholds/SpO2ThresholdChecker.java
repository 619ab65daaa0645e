/*
 * Sets up threshold checks for SpO2 readings, measurement type 6, using the simple per-field
 * checker, with a title that shows the saturation.
 */
package com.bratevik.cpmapiservice.thresholds;

import android.content.Context;

import com.bratevik.cpm.lib.model.BaseMeasurement;
import com.bratevik.cpm.lib.model.SpO2;

public class SpO2ThresholdChecker extends SimpleThresholdChecker {

    public SpO2ThresholdChecker(Context ctx, String projectRxNumber) {
        super(ctx, projectRxNumber);
    }

    @Override
    protected int[] getMeasurementTypes() {
        return new int[] {6};
    }

    @Override
    public String getMeasurementName() {
        return "SpO2";
    }

    @Override
    public String getAlertTitle(boolean isAlarm, BaseMeasurement measurement) {
        String measurementValue = "";
        if (measurement instanceof SpO2) {
            SpO2 spO2Measurement = (SpO2) measurement;
            // The title shows the oxygen saturation followed by its unit. For a measurement that
            // is not an `SpO2`, it ends after "alarm " or "alert " with no value.
            measurementValue = String.valueOf(spO2Measurement.getOxygenSaturation()) + " " + spO2Measurement.getUnit();
        }
        return getMeasurementName() + (isAlarm ? " alarm " : " alert ") + measurementValue;
    }
}
