/*
 * Glucose settings for SimpleThresholdChecker: history requests ask for measurement type 7, alarm
 * texts use the name "Glucose", and titles show the reading.
 */
package com.bratevik.cpmapiservice.thresholds;

import android.content.Context;

import com.bratevik.cpm.lib.model.BaseMeasurement;
import com.bratevik.cpm.lib.model.Glucose;

public class GlucoseThresholdChecker extends SimpleThresholdChecker {

    public GlucoseThresholdChecker(Context context, String projectRxNumber) {
        super(context, projectRxNumber);
    }

    @Override
    protected int[] getMeasurementTypes() {
        return new int[]{7};
    }

    @Override
    public String getMeasurementName() {
        return "Glucose";
    }

    /**
     * A Glucose reading on a change check gives "Glucose alert " followed by its value and unit.
     * Any other measurement class leaves the value empty.
     */
    @Override
    public String getAlertTitle(boolean absoluteCheck, BaseMeasurement measurement) {
        String valueStr = "";
        if (measurement instanceof Glucose) {
            Glucose glucose = (Glucose) measurement;
            valueStr = String.valueOf(glucose.getGlucose()) + " " + glucose.getUnit();
        }
        return getMeasurementName() + (absoluteCheck ? " alarm " : " alert ") + valueStr;
    }
}
