/*
 * Pain settings for QuestionnaireThresholdChecker: history requests ask for measurement type 13,
 * and alarm texts use the name "Pain".
 */
package com.bratevik.cpmapiservice.thresholds;

import android.content.Context;

public class PainThresholdChecker extends QuestionnaireThresholdChecker {

    public PainThresholdChecker(Context context, String projectRxNumber) {
        super(context, projectRxNumber);
    }

    @Override
    protected int[] getMeasurementTypes() {
        return new int[]{13};
    }

    @Override
    public String getMeasurementName() {
        return "Pain";
    }
}
