/*
 * Supplies weight specifics to SimpleThresholdChecker: measurement type 0, the name "Weight" and
 * an alert title.
 */
package com.bratevik.cpmapiservice.thresholds;

import android.content.Context;

import com.bratevik.cpm.lib.model.BaseMeasurement;
import com.bratevik.cpm.lib.model.Weight;

/**
 * Weight Thresholds checker
 */
public class WeightThresholdChecker extends SimpleThresholdChecker {
    public WeightThresholdChecker(Context context, String projectRxNumber) {
        super(context, projectRxNumber);
    }

    @Override
    protected int[] getMeasurementTypes() {
        return new int[]{0};
    }

    @Override
    public String getMeasurementName() {
        return "Weight";
    }

    @Override
    public String getAlertTitle(boolean isRed, BaseMeasurement measurement) {
        // Example: red with a Weight gives "Weight alarm " followed by its value and unit. A
        // non-Weight measurement gives "Weight alarm " alone.
        String measurementStr = "";
        if (measurement instanceof Weight) {
            Weight weight = (Weight) measurement;
            measurementStr = String.valueOf(weight.getWeight()) + " " + weight.getUnit();
        }

        return getMeasurementName() + (isRed ? " alarm " : " alert ") + measurementStr;
    }
}
