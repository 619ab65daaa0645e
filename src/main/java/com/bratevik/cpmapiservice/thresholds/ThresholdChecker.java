/*
 * Routes newly received measurements to per-type threshold checkers according to the patient's
 * stored care plan. For each project with a generic plan, its care, survey and therapy items are
 * matched against the incoming measurement containers by type, and therapy items also by subtype.
 * Every match gets a fresh checker from ThresholdsCheckerFactory, whose check receives the
 * container's data and the item's threshold settings. The second overload runs a single checker
 * with no measurements for one care item.
 */
package com.bratevik.cpmapiservice.thresholds;

import android.content.Context;

import com.bratevik.cpm.lib.model.BaseMeasurement;
import com.bratevik.cpm.lib.model.careplan.CarePlanItem;
import com.bratevik.cpm.lib.model.careplan.Project;
import com.bratevik.cpm.lib.model.careplan.SurveyPlanItem;
import com.bratevik.cpm.lib.model.careplan.TherapyPlanItem;
import com.bratevik.cpmapiservice.io.model.MeasurementTypeContainer;
import com.bratevik.cpmapiservice.io.model.Measurements;
import com.bratevik.cpmapiservice.utils.CarePlanPrefUtils;

import java.util.List;

import timber.log.Timber;

public class ThresholdChecker {

    //region static methods

    public static void checkThresholds(final Context context, final Measurements newMeasurements) {
        // get measurements
        final List<MeasurementTypeContainer> measurements = newMeasurements.getMeasurements();

        // get care plan
        String token = newMeasurements.getPatientToken();
        // The care plan is looked up by the patient token carried with the measurements. If none
        // is stored, no checks run at all.
        final List<Project> projects = CarePlanPrefUtils.getCarePlan(token);
        if (projects == null || projects.isEmpty()) {
            // Can't do thresholds without Care Plan
            Timber.d("There is no CarePlan. Skip threshold check");
            return;
        }

        for (Project project : projects) {
            if (project.genericPlan == null) {
                continue;
            }

            // check Vital types (Care)
            if (project.genericPlan.care != null) {
                List<CarePlanItem> carePlanItems = project.genericPlan.care.items;
                if (carePlanItems != null) {
                    for (CarePlanItem carePlan : carePlanItems) {
                        final int carePlanType = carePlan.getMeasurementType();

                        // Every plan item is compared with every container. A type repeated in the
                        // plan or in the data therefore triggers one check per matching pair.
                        for (MeasurementTypeContainer measurement : measurements) {
                            final int newMeasurementsType = measurement.getType();
                            if (newMeasurementsType == carePlanType) {
                                BaseThresholdChecker thresholdChecker = ThresholdsCheckerFactory.createByType(newMeasurementsType, context,
                                        project.rxNumber);
                                final List<BaseMeasurement> data = measurement.getData();
                                // Care items need a threshold check but accept null or empty data.
                                // Unknown types yield a null checker and are skipped.
                                if (thresholdChecker != null && carePlan.thresholdCheck != null) {
                                    thresholdChecker.check(data, carePlan.thresholdCheck, carePlan.thresholdDepth);
                                }
                            }
                        }
                    }
                }
            }

            // check Survey types
            if (project.genericPlan.survey != null && project.genericPlan.survey.items != null) {
                List<SurveyPlanItem> surveyItems = project.genericPlan.survey.items;
                for (SurveyPlanItem carePlan : surveyItems) {
                    final int carePlanType = carePlan.getMeasurementType();
                    for (MeasurementTypeContainer measurement : measurements) {
                        final int newMeasurementsType = measurement.getType();
                        if (newMeasurementsType == carePlanType) {
                            BaseThresholdChecker thresholdChecker = ThresholdsCheckerFactory.createByType(newMeasurementsType, context,
                                    project.rxNumber);
                            final List<BaseMeasurement> data = measurement.getData();
                            // Survey items, unlike care items, require non-empty data, but they
                            // pass the threshold check through even when it is null.
                            if (thresholdChecker != null && data != null && data.size() > 0) {
                                thresholdChecker.check(data, carePlan.thresholdCheck, carePlan.thresholdDepth);
                            }
                        }
                    }
                }
            }

            // check Therapy types
            if (project.genericPlan.therapy != null && project.genericPlan.therapy.items != null) {
                List<TherapyPlanItem> therapyItems = project.genericPlan.therapy.items;
                for (TherapyPlanItem carePlan : therapyItems) {
                    final int carePlanType = carePlan.getMeasurementType();
                    for (MeasurementTypeContainer measurement : measurements) {
                        final int newMeasurementsType = measurement.getType();
                        boolean isSameType = newMeasurementsType == carePlanType;
                        // A null plan subtype never matches, so such therapy items are never
                        // checked. Example: an item of type 14 with subtype "x" matches only
                        // containers of type 14 with subtype "x".
                        boolean isSameSubtype = carePlan.subType != null && carePlan.subType.equals(measurement.getSubType());
                        if (isSameType && isSameSubtype) {
                            BaseThresholdChecker thresholdChecker = ThresholdsCheckerFactory.createByType(newMeasurementsType, context,
                                    project.rxNumber);
                            final List<BaseMeasurement> data = measurement.getData();
                            if (thresholdChecker != null && data != null && data.size() > 0) {
                                thresholdChecker.check(data, carePlan.thresholdCheck, carePlan.thresholdDepth);
                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * Runs the checker for one care item with null measurements, so a checker such as
     * StepsThresholdChecker, which fetches its own data, is driven by the depth alone. carePlan
     * must not be null.
     */
    public static void checkThresholds(final Context context, final int type, String projectRxNumber, CarePlanItem carePlan) {
        BaseThresholdChecker thresholdChecker = ThresholdsCheckerFactory.createByType(type, context, projectRxNumber);
        if (thresholdChecker != null) {
            thresholdChecker.check(null, carePlan.thresholdCheck, carePlan.thresholdDepth);
        }
    }

    //endregion
}
