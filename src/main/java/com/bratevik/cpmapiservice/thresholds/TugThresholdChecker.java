/*
 * Supplies TUG specifics to SimpleThresholdChecker: measurement type 11, the name "TUG" and an
 * alert title.
 */
package com.bratevik.cpmapiservice.thresholds;

import android.content.Context;

import com.bratevik.cpm.lib.model.BaseMeasurement;
import com.bratevik.cpm.lib.model.Tug;

/**
 * TUG Thresholds checker
 */
public class TugThresholdChecker extends SimpleThresholdChecker {
    public TugThresholdChecker(Context context, String projectRxNumber) {
        super(context, projectRxNumber);
    }

    @Override
    public String getAlertTitle(boolean isRed, BaseMeasurement measurement) {
        // Appends the Tug duration and unit after "TUG alarm " for red, or after "TUG alert "
        // otherwise. Any other measurement type leaves just that prefix.
        String measurementStr = "";
        if (measurement instanceof Tug) {
            Tug tug = (Tug) measurement;
            measurementStr = String.valueOf(tug.getDuration()) + " " + tug.getUnit();
        }

        return getMeasurementName() + (isRed ? " alarm " : " alert ") + measurementStr;
    }

    @Override
    protected int[] getMeasurementTypes() {
        return new int[]{11};
    }

    @Override
    public String getMeasurementName() {
        return "TUG";
    }
}
