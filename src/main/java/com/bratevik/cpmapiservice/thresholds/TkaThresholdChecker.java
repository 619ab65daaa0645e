/*
 * Supplies TKA specifics to SimpleThresholdChecker: measurement type 12, the name "TKA" and a
 * fixed alert title, "Tka alert", that ignores both the color and the measurement.
 */
package com.bratevik.cpmapiservice.thresholds;

import android.content.Context;

import com.bratevik.cpm.lib.model.BaseMeasurement;

/**
 * TKA Thresholds checker
 */
public class TkaThresholdChecker extends SimpleThresholdChecker {
    public TkaThresholdChecker(Context context, String projectRxNumber) {
        super(context, projectRxNumber);
    }

    @Override
    public String getAlertTitle(boolean isRed, BaseMeasurement measurement) {
        return "Tka alert";
    }

    @Override
    protected int[] getMeasurementTypes() {
        return new int[]{12};
    }

    @Override
    public String getMeasurementName() {
        return "TKA";
    }
}
