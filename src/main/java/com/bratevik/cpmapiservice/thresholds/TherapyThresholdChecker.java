/*
 * Checks therapy results against alert levels on top of the generic SimpleThresholdChecker flow.
 * check first runs the inherited check. It then compares the first measurement's overall score and
 * each exercise score against red and yellow limits, sending one alarm per breach. Finally it
 * calls downloadAndCheck when a depth is given. getAlertTitle formats the subtype and score for
 * the inherited alerts.
 */
package com.bratevik.cpmapiservice.thresholds;

import android.content.Context;
import android.support.annotation.Nullable;

import com.bratevik.cpm.lib.expr.SyntaxException;
import com.bratevik.cpm.lib.model.BaseMeasurement;
import com.bratevik.cpm.lib.model.careplan.ThresholdCheck;
import com.bratevik.cpm.lib.model.careplan.ThresholdDepth;
import com.bratevik.cpm.lib.model.questionnaire.AlertLevels;
import com.bratevik.cpm.lib.model.questionnaire.Exercise;
import com.bratevik.cpm.lib.model.questionnaire.ItemNotCalculatedException;
import com.bratevik.cpm.lib.model.questionnaire.Therapy;

import java.util.List;

import timber.log.Timber;

/**
 * Therapy Thresholds checker
 */
public class TherapyThresholdChecker extends SimpleThresholdChecker {
    public TherapyThresholdChecker(Context context, String projectRxNumber) {
        super(context, projectRxNumber);
    }

    @Override
    public String getAlertTitle(boolean isRed, BaseMeasurement measurement) {
        // Uses the stored score when the therapy is already calculated and computes it otherwise.
        // If that throws, the error is logged and the title is just "Therapy " with a trailing
        // space.
        String measurementStr = "";
        if (measurement instanceof Therapy) {
            Therapy th = (Therapy) measurement;
            try {
                measurementStr = th.getSubType() + " "
                        + String.valueOf(th.isCalculated() ? th.getScore() : th.calculateScore()) + "%";
            } catch (ItemNotCalculatedException | SyntaxException e) {
                Timber.e(e, e.getMessage());
            }
        }

        return getMeasurementName() + " " + measurementStr;
    }

    @Override
    protected int[] getMeasurementTypes() {
        // 14 matches the factory case that builds this checker.
        return new int[]{14};
    }

    @Override
    public String getMeasurementName() {
        return "Therapy";
    }

    @Override
    public void check(@Nullable List<? extends BaseMeasurement> measurements, @Nullable ThresholdCheck thresholdCheck, @Nullable ThresholdDepth thresholdDepth) {
        super.check(measurements, thresholdCheck, thresholdDepth);

        // check therapy alerts
        if (measurements != null) {
            // Only the first element is examined, and it must be a Therapy for the cast to
            // succeed.
            Therapy therapy = (Therapy)measurements.get(0);
            AlertLevels alertLevels = therapy.getAlertLevels();
            try {
                double score = therapy.getScore();

                if (alertLevels != null) {
                    // Red is tested first, so a score at or below both limits sends only the red
                    // alarm, which passes 4 where yellow passes 5. Example: with red 30 and yellow
                    // 60, a score of 45 gives yellow, 20 gives red and 70 gives nothing.
                    if (score <= alertLevels.getRed()) {
                        sendAlarm(
                                "Therapy " + therapy.getSubType() + " " + score + "%",
                                therapy.getName() + " " + therapy.getSubType() + " therapy exercises " + score + "% completed only",
                                1,
                                4, getProjectRxNumber(), null, null);
                        Timber.e("[checkAlert] Red alert has been sent fo therapy " + therapy.getName());
                    } else if (score <= alertLevels.getYellow()) {
                        sendAlarm(
                                "Therapy " + therapy.getSubType() + " " + score + "%",
                                therapy.getName() + " " + therapy.getSubType() + " therapy exercises " + score + "% completed only",
                                1,
                                5, getProjectRxNumber(), null, null);
                        Timber.e("[checkAlert] Yellow alert has been sent fo therapy " + therapy.getName());
                    }
                }

                // Check nested exercises
                List<Exercise> exercises = therapy.getExcercises();
                // Each exercise is judged on its own limits, independently of the therapy-level
                // result. Exercises without alert levels are skipped.
                for (Exercise ex : exercises) {
                    score = ex.getScore();
                    alertLevels = ex.getAlertLevels();
                    if (alertLevels == null) {
                        continue;
                    }

                    if (score <= alertLevels.getRed()) {
                        sendAlarm(
                                "Therapy " + therapy.getSubType() + " " + ex.getName() + " " + score + "%",
                                "Exercise " + ex.getName() + " " + score + "% completed only",
                                1,
                                4, getProjectRxNumber(), null, null);
                        Timber.e("[checkAlert] Red alert has been sent fo therapy " + therapy.getName());
                    } else if (score <= alertLevels.getYellow()) {
                        sendAlarm(
                                "Therapy " + therapy.getSubType() + " " + ex.getName() + " " + score + "%",
                                "Exercise " + ex.getName() + " " + score + "% completed only",
                                1,
                                5, getProjectRxNumber(), null, null);
                        Timber.e("[checkAlert] Yellow alert has been sent fo therapy " + therapy.getName());
                    }
                }
            } catch (ItemNotCalculatedException e) {
                // Reached when a score is not calculated. The rest of the scan is abandoned, so
                // later exercises get no alarm from this call, but the depth check below still
                // runs.
                Timber.w(e, e.getMessage());
            }
        }

        // The download-based check runs after the in-memory checks, and also when measurements is
        // null.
        if (thresholdDepth != null) {
            downloadAndCheck(thresholdDepth);

        }
    }
}
