/*
 * Shared constants for the measurement provider library: the receiver app's package and service
 * names, the intent categories that select measurement kinds, the care plan extra key, a custom
 * activity result code, and integer measurement codes. Providers read the categories from incoming
 * intents, send replies to the receiver service, and report failures with RESULT_ERROR.
 * getMeasurementName turns a measurement code into a localized display name drawn from the
 * library's string resources, with a fallback name for unknown codes.
 */
package com.bratevik.cpm.lib;

import android.content.Context;

public class Constants {
    /**
     * Package of the app that receives measurement data; it also prefixes the service class name
     * and the care plan extra key.
     */
    public static final String DATA_RECEIVER_PACKAGE = "com.bratevik.cpm";
    /**
     * The concatenation yields "com.bratevik.cpm.services.SensorsDataCatcherService", the fully
     * qualified class name paired with the package to build an explicit ComponentName.
     */
    public static final String DATA_RECEIVER_SERVICE = DATA_RECEIVER_PACKAGE + ".services.SensorsDataCatcherService";

    /**
     * These strings travel as Intent categories, so one request can ask for several measurement
     * kinds by adding several of them; matching is exact string equality through Set.contains.
     */
    public static final String CATEGORY_PROVIDER_INFO = "com.bratevik.category.PROVIDER_INFO";
    public static final String CATEGORY_TEMPERATURE = "com.bratevik.category.TEMPERATURE";
    public static final String CATEGORY_WEIGHT = "com.bratevik.category.WEIGHT";
    public static final String CATEGORY_STEPS = "com.bratevik.category.STEPS";
    public static final String CATEGORY_ECG = "com.bratevik.category.ECG";
    public static final String CATEGORY_PULSE = "com.bratevik.category.PULSE";
    public static final String CATEGORY_BLOOD_PRESSURE = "com.bratevik.category.BLOOD_PRESSURE";
    public static final String CATEGORY_GLUCOSE = "com.bratevik.category.GLUCOSE";
    public static final String CATEGORY_SP_O2 = "com.bratevik.category.SP_O2";
    public static final String CATEGORY_PRESENCE = "com.bratevik.category.PRESENCE";
    public static final String CATEGORY_SAFETY = "com.bratevik.category.SAFETY";
    public static final String CATEGORY_KOOS_QUESTIONNAIRE = "com.bratevik.category.KOOS_QUESTIONNAIRE";
    public static final String CATEGORY_TKA = "com.bratevik.category.TKA";
    public static final String CATEGORY_TUG = "com.bratevik.category.TUG";
    public static final String CATEGORY_PAIN_QUESTIONNAIRE = "com.bratevik.category.PAIN_QUESTIONNAIRE";
    public static final String CATEGORY_THERAPY = "com.bratevik.category.THERAPY";

    /**
     * Holds all 16 category constants in an order that differs from their declaration, so array
     * positions do not line up with the MEASUREMENT_ codes.
     */
    public static final String[] ALL_CATEGORIES = {
        CATEGORY_PROVIDER_INFO,
        CATEGORY_WEIGHT,
        CATEGORY_TEMPERATURE,
        CATEGORY_ECG,
        CATEGORY_PULSE,
        CATEGORY_BLOOD_PRESSURE,
        CATEGORY_STEPS,
        CATEGORY_SP_O2,
        CATEGORY_GLUCOSE,
        CATEGORY_PRESENCE,
        CATEGORY_SAFETY,
        CATEGORY_KOOS_QUESTIONNAIRE,
        CATEGORY_TKA,
        CATEGORY_TUG,
        CATEGORY_PAIN_QUESTIONNAIRE,
        CATEGORY_THERAPY
    };

    /**
     * The extra key is prefixed with the receiver package, giving
     * "com.bratevik.cpm.lib.carePlanItemId".
     */
    public static final String EXTRA_CARE_PLAN_ITEM_ID = DATA_RECEIVER_PACKAGE + ".lib.carePlanItemId";

    /**
     * A custom code for setResult: 2 is above Activity.RESULT_FIRST_USER (1), so it cannot collide
     * with RESULT_OK (-1) or RESULT_CANCELED (0).
     */
    public static final int RESULT_ERROR = 2;

    /**
     * Codes run from 0 through 14 with no gaps, in an order unrelated to ALL_CATEGORIES; for
     * example, weight is 0 here but is the second entry there, and TUG (11) precedes TKA (12).
     */
    public static final int MEASUREMENT_WEIGHT = 0;
    public static final int MEASUREMENT_TEMPERATURE = 1;
    public static final int MEASUREMENT_ECG = 2;
    public static final int MEASUREMENT_PULSE = 3;
    public static final int MEASUREMENT_BLOOD_PRESSURE = 4;
    public static final int MEASUREMENT_STEPS = 5;
    public static final int MEASUREMENT_SP_O2 = 6;
    public static final int MEASUREMENT_GLUCOSE = 7;
    public static final int MEASUREMENT_PRESENCE = 8;
    public static final int MEASUREMENT_SAFETY = 9;
    public static final int MEASUREMENT_KOOS_QUESTIONNAIRE = 10;
    public static final int MEASUREMENT_TUG = 11;
    public static final int MEASUREMENT_TKA = 12;
    public static final int MEASUREMENT_PAIN_QUESTIONNAIRE = 13;
    public static final int MEASUREMENT_THERAPY = 14;

    /**
     * Resolves the code against the context's string resources, so the name follows the current
     * locale; for example, m = 4 matches MEASUREMENT_BLOOD_PRESSURE and returns the
     * measurement_blood_pressure string.
     */
    public static String getMeasurementName(Context context, int m) {
        String measurementName;
        // The MEASUREMENT_ values are compile-time constants, which lets them serve as case
        // labels; every code from 0 to 14 has its own case, each ending in break.
        switch (m) {
            case Constants.MEASUREMENT_WEIGHT:
                measurementName = context.getString(R.string.measurement_weight);
                break;
            case Constants.MEASUREMENT_TEMPERATURE:
                measurementName = context.getString(R.string.measurement_temperature);
                break;
            case Constants.MEASUREMENT_BLOOD_PRESSURE:
                measurementName = context.getString(R.string.measurement_blood_pressure);
                break;
            case Constants.MEASUREMENT_PULSE:
                measurementName = context.getString(R.string.measurement_pulse);
                break;
            case Constants.MEASUREMENT_ECG:
                measurementName = context.getString(R.string.measurement_ecg);
                break;
            case Constants.MEASUREMENT_STEPS:
                measurementName = context.getString(R.string.measurement_steps);
                break;
            case Constants.MEASUREMENT_GLUCOSE:
                measurementName = context.getString(R.string.measurement_glucose);
                break;
            case Constants.MEASUREMENT_SP_O2:
                measurementName = context.getString(R.string.measurement_sp_o2);
                break;
            case Constants.MEASUREMENT_PRESENCE:
                measurementName = context.getString(R.string.measurement_presence);
                break;
            case Constants.MEASUREMENT_SAFETY:
                measurementName = context.getString(R.string.measurement_safety);
                break;
            case Constants.MEASUREMENT_KOOS_QUESTIONNAIRE:
                measurementName = context.getString(R.string.measurement_koos_questionnaire);
                break;
            case Constants.MEASUREMENT_TKA:
                measurementName = context.getString(R.string.measurement_tka);
                break;
            case Constants.MEASUREMENT_TUG:
                measurementName = context.getString(R.string.measurement_tug);
                break;
            case Constants.MEASUREMENT_PAIN_QUESTIONNAIRE:
                measurementName = context.getString(R.string.measurement_pain_questionnaire);
                break;
            case Constants.MEASUREMENT_THERAPY:
                measurementName = context.getString(R.string.measurement_therapy);
                break;
            // Any other value, such as -1 or 15, gets the undefined name instead of throwing, so
            // callers always receive a string.
            default:
                measurementName = context.getString(R.string.measurement_undefined);
                break;
        }
        return measurementName;
    }
}
