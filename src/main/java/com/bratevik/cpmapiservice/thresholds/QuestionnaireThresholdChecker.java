/*
 * Evaluates alert conditions written for a questionnaire, its sections and its questions, and
 * sends an alarm for each condition that holds. First every item's score is registered with an
 * expression parser as a variable named by the item's id in braces. Then each item's condition is
 * parsed and evaluated against those variables. Parse errors are handled per item, so one bad
 * condition does not stop the others. Threshold-depth checks are passed on to the base class
 * afterwards. The absolute, change-value and change-percent hooks do nothing here.
 */
package com.bratevik.cpmapiservice.thresholds;

import android.content.Context;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.bratevik.cpm.lib.expr.Expr;
import com.bratevik.cpm.lib.expr.Parser;
import com.bratevik.cpm.lib.expr.SyntaxException;
import com.bratevik.cpm.lib.expr.Variable;
import com.bratevik.cpm.lib.model.BaseMeasurement;
import com.bratevik.cpm.lib.model.MeasurementContainer;
import com.bratevik.cpm.lib.model.careplan.ThresholdCheck;
import com.bratevik.cpm.lib.model.careplan.ThresholdDepth;
import com.bratevik.cpm.lib.model.questionnaire.AlertLevels;
import com.bratevik.cpm.lib.model.questionnaire.AlertOptions;
import com.bratevik.cpm.lib.model.questionnaire.IAlertable;
import com.bratevik.cpm.lib.model.questionnaire.ICalculatable;
import com.bratevik.cpm.lib.model.questionnaire.ItemNotCalculatedException;
import com.bratevik.cpm.lib.model.questionnaire.Question;
import com.bratevik.cpm.lib.model.questionnaire.Questionnaire;
import com.bratevik.cpm.lib.model.questionnaire.Section;
import com.bratevik.libcommon.utils.Utils;

import java.util.List;

import timber.log.Timber;

public abstract class QuestionnaireThresholdChecker extends BaseThresholdChecker {

    public QuestionnaireThresholdChecker(Context ctx, String projectRxNumber) {
        super(ctx, projectRxNumber);
    }

    @Override
    protected void checkAbsolute(BaseMeasurement measurement, ThresholdCheck thresholdCheck, String serializedDetailsType, Object serializedDetailsData) {
        // Noop
    }

    @Override
    protected void checkChangeValue(List<MeasurementContainer> measurements) {
        // Noop
    }

    @Override
    protected void checkChangePercent(List<MeasurementContainer> measurements) {
        // Noop
    }

    @Override
    public void check(@Nullable List<? extends BaseMeasurement> measurements, @Nullable ThresholdCheck thresholdCheck, @Nullable ThresholdDepth thresholdDepth) {
        // check our job:
        if (measurements != null) {
            Questionnaire questionnaire = (Questionnaire) measurements.get(0);
            // Brace delimiters let conditions refer to items by `{id}`, matching the names made in
            // `allowItem`.
            Parser alertParser = new Parser(new char[] {'{', '}'});
            // Every variable is registered before any condition is parsed. This lets a question's
            // condition refer to the questionnaire's or a section's score and the reverse;
            // evaluating inside this loop would leave later items undefined.
            allowItem(alertParser, questionnaire.getId(), questionnaire);
            if (questionnaire.hasSections()) {
                for (Section section: questionnaire.getSections()) {
                    allowItem(alertParser, section.getId(), section);
                    for (Question question: section.getQuestions()) {
                        allowItem(alertParser, question.getId(), question);
                    }
                }
            } else {
                for (Question question: questionnaire.getQuestions()) {
                    allowItem(alertParser, question.getId(), question);
                }
            }

            // The questionnaire's fraction length is the precision used when each item formats its
            // alert text.
            int precision = questionnaire.getFractionLength();
            // Each item's check sits in its own try block. A syntax error is logged and shown as a
            // long toast, and checking moves on to the next item.
            try {
                String title = "Alert in survey " + questionnaire.getId();
                checkAlert(questionnaire, title, alertParser, precision);
            } catch (SyntaxException e) {
                e.printStackTrace();
                Timber.e("[check] Error during parsing " + questionnaire.getId()+ " alert condition: " + e.explain());
                Utils.showVeryLongToast(getContext(), "Error during parsing " + questionnaire.getId()+ " alert condition: " + e.explain());
            }
            if (questionnaire.hasSections()) {
                for (Section section: questionnaire.getSections()) {
                    try {
                        String title = "Alert in survey " + questionnaire.getId() + ", section " + section.getId();
                        checkAlert(section, title, alertParser, precision);
                    } catch (SyntaxException e) {
                        e.printStackTrace();
                        Timber.e("[check] Error during parsing " + section.getId()+ " alert condition: " + e.explain());
                        Utils.showVeryLongToast(getContext(), "Error during parsing " + section.getId()+ " alert condition: " + e.explain());
                    }
                    for (Question question: section.getQuestions()) {
                        try {
                            String title = "Alert in survey " + questionnaire.getId() + ", section " + section.getId() + ", question " + question.getId();
                            checkAlert(question, title, alertParser, precision);
                        } catch (SyntaxException e) {
                            e.printStackTrace();
                            Timber.e("[check] Error during parsing " + question.getId()+ " alert condition: " + e.explain());
                            Utils.showVeryLongToast(getContext(), "Error during parsing " + question.getId()+ " alert condition: " + e.explain());
                        }
                    }
                }
            } else {
                for (Question question: questionnaire.getQuestions()) {
                    try {
                        String title = "Alert in survey " + questionnaire.getId() + ", question " + question.getId();
                        checkAlert(question, title, alertParser, precision);
                    } catch (SyntaxException e) {
                        e.printStackTrace();
                        Timber.e("[check] Error during parsing " + question.getId()+ " alert condition: " + e.explain());
                        Utils.showVeryLongToast(getContext(), "Error during parsing " + question.getId()+ " alert condition: " + e.explain());
                    }
                }
            }
        }
        // delegate job down the road:
        if (thresholdDepth != null) {
            downloadAndCheck(thresholdDepth);
        }
    }

    /**
     * When the score is not calculated, the variable has already been registered with the parser
     * but its value is never set; only a log entry records this.
     */
    private void allowItem(Parser parser, String id, ICalculatable item) {
        try {
            Variable v = Variable.make('{' + id + '}');
            parser.allow(v);
            v.setValue(item.getScore());
        } catch (ItemNotCalculatedException e) {
            e.printStackTrace();
            Timber.e("[allowItem] Score for item " + id + " is not calculated.");
        }
    }

    /**
     * Maps "care" to type 1, and "technical" or any other value to type 3.
     */
    private int getAlertType(AlertOptions alertOptions) {
        switch (alertOptions.getType()) {
            case "care":
                return 1;
            case "technical":
                return 3;
        }
        return 3;
    }

    /**
     * Maps "red" to severity 4 and "yellow" to severity 5; any other value gives severity 1.
     */
    private int getAlertSeverity(AlertOptions alertOptions) {
        switch (alertOptions.getSeverity()) {
            case "red":
                return 4;
            case "yellow":
                return 5;
        }
        return 1;
    }

    /**
     * Only items without alert levels are evaluated here, and an empty condition sends nothing. A
     * parsed condition fires only when its value is greater than 0, so a result of 0 or below
     * sends nothing. The alarm message comes from the item's own alert string at the given
     * precision.
     */
    private void checkAlert(IAlertable item, String title, Parser parser, int precision) throws SyntaxException {
        // first step: can we do that check:
        AlertLevels alertLevels = item.getAlertLevels();
        if (alertLevels == null) {
            AlertOptions alertOptions = item.getAlertOptions();
            String alertCondition = alertOptions.getCondition();

            if (!TextUtils.isEmpty(alertCondition)) {
                Expr qExpr = parser.parseString(alertCondition);
                if (qExpr.value() > 0) {
                    sendAlarm(title, item.getAlertString(precision), getAlertType(alertOptions), getAlertSeverity(alertOptions), getProjectRxNumber(), null, null);
                    Timber.e("[checkAlert] " + title);
                }
            }
        }
    }
}
