/*
 * Maps integer measurement type codes to new threshold checker instances. createByType switches on
 * the code and delegates to one create method per checker, and each of those constructs the
 * checker with the given context and project RX number. Nothing is cached, so every call yields a
 * new object. Codes 0 through 14 are covered; any other code yields null, which the callers in
 * ThresholdChecker test before calling check.
 */
package com.bratevik.cpmapiservice.thresholds;

import android.content.Context;

/**
 * Thresholds related entities factory.
 */
public class ThresholdsCheckerFactory {
    /**
     * Creates threshold checker class instance by measurement type
     *
     * @param measurementType Measurement type
     * @return threshold checker class instance
     */
    public static BaseThresholdChecker createByType(int measurementType, Context context, String projectoRxNumber) {
        // These codes must agree with each checker's getMeasurementTypes, for example 5 with
        // StepsThresholdChecker, 14 with TherapyThresholdChecker and 0 with
        // WeightThresholdChecker. The order of the cases has no effect.
        switch (measurementType) {
            case 1:
                return createTemperatureChecker(context, projectoRxNumber);
            case 4:
                return createBloodPressureChecker(context, projectoRxNumber);
            case 7:
                return createGlucoseChecker(context, projectoRxNumber);
            case 2:
                return createEcgChecker(context, projectoRxNumber);
            case 3:
                return createPulseChecker(context, projectoRxNumber);
            case 6:
                return createSpO2Checker(context, projectoRxNumber);
            case 5:
                return createStepsChecker(context, projectoRxNumber);
            case 0:
                // Code 0 is a valid type, so an unset int in a caller selects the weight checker
                // rather than null.
                return createWeightChecker(context, projectoRxNumber);
            case 8:
                return createPresenceChecker(context, projectoRxNumber);
            case 10:
                return createKoosThresholdChecker(context, projectoRxNumber);
            case 13:
                return createPainThresholdChecker(context, projectoRxNumber);
            case 9:
                return createSafetyThresholdChecker(context, projectoRxNumber);
            case 12:
                return createTkaThresholdChecker(context, projectoRxNumber);
            case 11:
                return createTugThresholdChecker(context, projectoRxNumber);
            case 14:
                return createTherapyThresholdChecker(context, projectoRxNumber);
        }

        // Reached for any code outside 0 to 14, such as 15 or -1, so callers must handle null.
        return null;
    }

    /**
     * The typed create methods are public and return concrete types, so a caller can get the
     * specific checker without going through createByType.
     */
    public static TemperatureThresholdChecker createTemperatureChecker(Context context, String projectRxNumber) {
        return new TemperatureThresholdChecker(context, projectRxNumber);
    }

    public static BloodPressureThresholdChecker createBloodPressureChecker(Context context, String projectRxNumber) {
        return new BloodPressureThresholdChecker(context, projectRxNumber);
    }

    public static GlucoseThresholdChecker createGlucoseChecker(Context context, String projectRxNumber) {
        return new GlucoseThresholdChecker(context, projectRxNumber);
    }

    public static EcgThresholdChecker createEcgChecker(Context context, String projectRxNumber) {
        return new EcgThresholdChecker(context, projectRxNumber);
    }

    public static PulseThresholdChecker createPulseChecker(Context context, String projectRxNumber) {
        return new PulseThresholdChecker(context, projectRxNumber);
    }

    public static SpO2ThresholdChecker createSpO2Checker(Context context, String projectRxNumber) {
        return new SpO2ThresholdChecker(context, projectRxNumber);
    }

    /**
     * A steps checker ignores the measurements it is given and queries RepositoryClient, so
     * checking the instance built here starts a repository request.
     */
    public static StepsThresholdChecker createStepsChecker(Context context, String projectRxNumber) {
        return new StepsThresholdChecker(context, projectRxNumber);
    }

    public static WeightThresholdChecker createWeightChecker(Context context, String projectRxNumber) {
        return new WeightThresholdChecker(context, projectRxNumber);
    }

    public static PresenceThresholdChecker createPresenceChecker(Context context, String projectRxNumber) {
        return new PresenceThresholdChecker(context, projectRxNumber);
    }

    public static KoosThresholdChecker createKoosThresholdChecker(Context context, String projectRxNumber) {
        return new KoosThresholdChecker(context, projectRxNumber);
    }

    public static PainThresholdChecker createPainThresholdChecker(Context context, String projectRxNumber) {
        return new PainThresholdChecker(context, projectRxNumber);
    }

    public static SafetyThresholdChecker createSafetyThresholdChecker(Context context, String projectRxNumber) {
        return new SafetyThresholdChecker(context, projectRxNumber);
    }

    public static TkaThresholdChecker createTkaThresholdChecker(Context context, String projectRxNumber) {
        return new TkaThresholdChecker(context, projectRxNumber);
    }

    public static TugThresholdChecker createTugThresholdChecker(Context context, String projectRxNumber) {
        return new TugThresholdChecker(context, projectRxNumber);
    }

    /**
     * A therapy checker runs the inherited check, its own alert-level scan and downloadAndCheck,
     * so this one instance covers all three paths.
     */
    public static TherapyThresholdChecker createTherapyThresholdChecker(Context context, String projectRxNumber) {
        return new TherapyThresholdChecker(context, projectRxNumber);
    }
}
