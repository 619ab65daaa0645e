/*
 * ECG settings for SimpleThresholdChecker: history requests ask for measurement type 2, and alarm
 * texts use the name "Ecg".
 */
package com.bratevik.cpmapiservice.thresholds;

import android.content.Context;

import com.bratevik.cpm.lib.model.BaseMeasurement;
import com.bratevik.cpm.lib.model.Ecg;

public class EcgThresholdChecker extends SimpleThresholdChecker {

    public EcgThresholdChecker(Context context, String projectRxNumber) {
        super(context, projectRxNumber);
    }

    @Override
    protected int[] getMeasurementTypes() {
        return new int[]{2};
    }

    @Override
    public String getMeasurementName() {
        return "Ecg";
    }

    /**
     * The value part stays empty in every case, so the title is "Ecg alarm " for an absolute check
     * and "Ecg alert " otherwise.
     */
    @Override
    public String getAlertTitle(boolean absoluteCheck, BaseMeasurement measurement) {
        String valueStr = "";
        if (measurement instanceof Ecg) {
        }
        return getMeasurementName() + (absoluteCheck ? " alarm " : " alert ") + valueStr;
    }
}
