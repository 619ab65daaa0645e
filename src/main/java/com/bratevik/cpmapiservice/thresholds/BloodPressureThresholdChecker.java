/*
 * Blood-pressure settings for SimpleThresholdChecker: history requests ask for measurement type 4,
 * alarm texts use the name "Blood pressure", and titles show the reading.
 */
package com.bratevik.cpmapiservice.thresholds;

import android.content.Context;

import com.bratevik.cpm.lib.model.BaseMeasurement;
import com.bratevik.cpm.lib.model.BloodPressure;

public class BloodPressureThresholdChecker extends SimpleThresholdChecker {

    public BloodPressureThresholdChecker(Context context, String projectRxNumber) {
        super(context, projectRxNumber);
    }

    @Override
    protected int[] getMeasurementTypes() {
        return new int[]{4};
    }

    @Override
    public String getMeasurementName() {
        return "Blood pressure";
    }

    /**
     * Systolic 120 and diastolic 80 on an absolute check give "Blood pressure alarm 120/80 " plus
     * the unit. Any other measurement class gives only "Blood pressure alarm " or "Blood pressure
     * alert ".
     */
    @Override
    public String getAlertTitle(boolean absoluteCheck, BaseMeasurement measurement) {
        String valueStr = "";
        if (measurement instanceof BloodPressure) {
            BloodPressure bfm = (BloodPressure) measurement;
            int systolic = bfm.getSystolic();
            int diastolic = bfm.getDiastolic();
            valueStr = systolic + "/" + diastolic + " " + bfm.getUnit();
        }
        return getMeasurementName() + (absoluteCheck ? " alarm " : " alert ") + valueStr;
    }
}
