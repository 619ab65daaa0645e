/*
 * Holds two activity request codes, plus the care plan update action name and the patient token
 * extra key used across the app.
 */
package com.bratevik.carecontrol.utils;

public class Constants {
    public static final int REQUEST_SCREENSAVER = 1;
    public static final int REQUEST_MEASUREMENTS_HISTORY = 2;

    public static final String ACTION_CARE_PLAN_UPDATED = "com.bratevik.cpmapiservice.services.UpdateCarePlanService.ACTION_CARE_PLAN_UPDATED";
    public static final String EXTRA_PATIENT_TOKEN = "extra_patient_token";
}
