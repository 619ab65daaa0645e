/*
 * KOOS settings for QuestionnaireThresholdChecker: history requests ask for measurement type 10,
 * and alarm texts use the name "KOOS".
 */
package com.bratevik.cpmapiservice.thresholds;

import android.content.Context;

public class KoosThresholdChecker extends QuestionnaireThresholdChecker {

    public KoosThresholdChecker(Context context, String projectRxNumber) {
        super(context, projectRxNumber);
    }

    @Override
    protected int[] getMeasurementTypes() {
        return new int[]{10};
    }

    @Override
    public String getMeasurementName() {
        return "KOOS";
    }
}
