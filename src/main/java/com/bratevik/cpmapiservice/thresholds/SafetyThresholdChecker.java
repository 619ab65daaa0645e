/*
 * Sets up threshold checks for safety measurements, type 9, using the simple per-field checker
 * with a fixed title.
 */
package com.bratevik.cpmapiservice.thresholds;

import android.content.Context;

import com.bratevik.cpm.lib.model.BaseMeasurement;

public class SafetyThresholdChecker extends SimpleThresholdChecker {
    public SafetyThresholdChecker(Context ctx, String projectRxNumber) {
        super(ctx, projectRxNumber);
    }

    @Override
    public String getAlertTitle(boolean isAlarm, BaseMeasurement measurement) {
        // The title is the same for alarms and alerts; severity alone tells them apart.
        return "Safety alert";
    }

    @Override
    protected int[] getMeasurementTypes() {
        return new int[] {9};
    }

    @Override
    public String getMeasurementName() {
        return "Safety";
    }
}
