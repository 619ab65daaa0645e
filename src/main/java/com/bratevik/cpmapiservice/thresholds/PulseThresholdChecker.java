/*
 * Sets up threshold checks for pulse readings, measurement type 3, on top of the simple per-field
 * checker, and supplies a title that includes the reading.
 */
package com.bratevik.cpmapiservice.thresholds;

import android.content.Context;

import com.bratevik.cpm.lib.model.BaseMeasurement;
import com.bratevik.cpm.lib.model.Pulse;

public class PulseThresholdChecker extends SimpleThresholdChecker {
    public PulseThresholdChecker(Context context, String projectRxNumber) {
        super(context, projectRxNumber);
    }

    @Override
    protected int[] getMeasurementTypes() {
        return new int[] {3};
    }

    @Override
    public String getMeasurementName() {
        return "Pulse";
    }

    @Override
    public String getAlertTitle(boolean isAlarm, BaseMeasurement measurement) {
        String measurementValue = "";
        if (measurement instanceof Pulse) {
            Pulse pulseMeasurement = (Pulse) measurement;
            // Title example: "Pulse alarm " followed by the pulse value and its unit. For a
            // measurement that is not a `Pulse`, the title ends after "alarm " or "alert " with no
            // value.
            measurementValue = String.valueOf(pulseMeasurement.getPulse()) + " " + pulseMeasurement.getUnit();
        }
        return getMeasurementName() + (isAlarm ? " alarm " : " alert ") + measurementValue;
    }
}
