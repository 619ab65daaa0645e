/*
 * Holds one question with its answers, the list indices of the checked answers and a scoring
 * formula. calculateScore binds one brace-wrapped variable per answer id, set to that answer's
 * score when its index is checked and to 0 otherwise, evaluates the formula with the expr Parser,
 * rounds the result, stores it and sets calculated; getScore refuses to return before that.
 * getAlertString fills the score into the alert text, and prepareToBeSent trims the object before
 * sending.
 */
package com.bratevik.cpm.lib.model.questionnaire;

import android.text.TextUtils;

import com.bratevik.cpm.lib.expr.Expr;
import com.bratevik.cpm.lib.expr.Parser;
import com.bratevik.cpm.lib.expr.SyntaxException;
import com.bratevik.cpm.lib.expr.Variable;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class Question implements ICalculatable, IAlertable {

    /**
     * Choice type codes: "s" for single choice and "m" for multiple; getChoiceType falls back to
     * single when none is set.
     */
    public static final String CHOICE_TYPE_SINGLE = "s";
    public static final String CHOICE_TYPE_MULTIPLE = "m";

    private String id;
    private String text;
    private String image;
    private String choiceType;
    private boolean enabled = true;

    /**
     * Boxed so it can be null; isRequired reads null as false, and prepareToBeSent sets it back to
     * null.
     */
    private Boolean required;

    private List<Answer> answers;
    /**
     * Holds positions in answers, not answer ids; calculateScore, prepareToBeSent and Exercise
     * scoring all index with these values.
     */
    private List<Integer> checked;
    private double score;
    private String formula;
    /**
     * Protected so subclasses that compute their own score, such as Exercise, can mark the result
     * ready.
     */
    protected boolean calculated;

    private AlertOptions alertOptions;

    public String getId() {
        return id;
    }

    public List<Answer> getAnswers() {
        return answers;
    }

    public void setAnswers(List<Answer> answers) {
        this.answers = answers;
    }

    public boolean hasAnswers(){
        return answers != null && answers.size() > 0;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    /**
     * Null is read as not required, and the false default is then stored in the field.
     */
    public boolean isRequired() {
        if (required == null) {
            required = false;
        }
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    /**
     * Creates the list on first use, so callers never get null, and changes to the returned list
     * change the question's checked state.
     */
    public List<Integer> getChecked() {
        if (checked == null) {
            checked = new ArrayList<>();
        }
        return checked;
    }

    public void setChecked(List<Integer> checked) {
        this.checked = checked;
    }

    /**
     * Throws with the question id as message until calculateScore has run, so the initial 0 is
     * never taken for a score.
     */
    public double getScore() throws ItemNotCalculatedException {
        if (!isCalculated()) {
            throw new ItemNotCalculatedException(id);
        }
        return score;
    }

    public void setScore(double score) {
        this.score = score;
    }

    public String getFormula() {
        return formula;
    }

    public String getChoiceType() {
        if (choiceType == null) {
            choiceType = CHOICE_TYPE_SINGLE;
        }
        return choiceType;
    }

    public AlertOptions getAlertOptions() {
        return alertOptions;
    }

    /**
     * Returns null here; Exercise overrides it with its own levels.
     */
    public AlertLevels getAlertLevels() {
        return null;
    }

    /**
     *
     * @param fractionLength length of the number after decimal point, -1 means any length
     * @return calculated score
     */
    public double calculateScore(int fractionLength) throws SyntaxException {
        Timber.i("[calculateScore] Question: " + getId());
        // Each variable name includes its braces, e.g. answer id a1 gives {a1}, matching the brace
        // characters given to this Parser.
        Parser parser = new Parser(new char[]{'{', '}'});
        List<Answer> answers = getAnswers();
        Variable var;

        List<Integer> checked = getChecked();
        StringBuilder name = new StringBuilder();
        for (int i = 0; i < answers.size(); i++) {
            name.delete(0, name.length());
            Answer answer = answers.get(i);
            var = Variable.make(name.append('{').append(answer.getId()).append('}').toString());
            parser.allow(var);
            // Every answer gets a value, so the formula may name unchecked answers. Example:
            // answers a1 (score 2) and a2 (score 3) with only index 1 checked bind {a1} to 0.0 and
            // {a2} to 3.0.
            if (checked.contains(i)) {
                var.setValue(answer.getScore());
            } else {
                var.setValue(0.0);
            }
        }
        Expr qExpr = null;
        try {
            // A parse failure is logged and rethrown as a new SyntaxException whose message names
            // this question's id.
            qExpr = parser.parseString(getFormula());
        } catch (SyntaxException e) {
            e.printStackTrace();
            Timber.e("[calculateScore] Error during parsing " + id + " question formula: " + e.explain());
            throw new SyntaxException("Error in " + id + " question formula: " + e.explain());
        }

        double score = qExpr.value();
        // Example: fractionLength 2 turns 3.14159 into Math.round(314.159) / 100 = 3.14; a
        // negative value such as -1 leaves the score unrounded.
        if (fractionLength >= 0) {
            double degree = Math.pow(10, fractionLength);
            score = Math.round(score * degree) / degree;
        }

        setScore(score);
        calculated = true;
        return score;
    }

    /**
     * True when at least one index is checked; the call also creates the checked list if it was
     * null.
     */
    public boolean isAnswered() {
        return getChecked().size() > 0;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isCalculated() {
        return calculated;
    }

    /**
     * Needs alert options to be set, since their text is read directly; empty or null text is
     * returned unchanged.
     */
    public String getAlertString(int fractionLength) {
        String text = getAlertOptions().getText();
        if (!TextUtils.isEmpty(text)) {
            text = getStringFromFormat(text, fractionLength);
            Timber.i("[getAlertString] Question " + getId() + ": " + text);
        } else {
            Timber.i("[getAlertString] Question " + getId() + ": " + text);
        }
        return text;
    }

    /**
     * Only the first {id} placeholder is replaced. Example: id q1 with text "Pain {q1}" becomes
     * "Pain " followed by Questionnaire.getScoreString for this question.
     */
    private String getStringFromFormat(String text, int fractionLength) {
        StringBuilder stringBuilder = new StringBuilder(text);
        StringBuilder name = new StringBuilder();
        name.append('{').append(getId()).append('}');

        int pos = stringBuilder.indexOf(name.toString());
        if (pos >= 0) {
            stringBuilder.replace(pos, pos + name.length(),
                    Questionnaire.getScoreString(this, fractionLength));
        }

        return stringBuilder.toString();
    }

    /**
     * Keeps only the checked answers and drops the fields
     * that are not needed when sending to the API.
     */
    public void prepareToBeSent(){
        // Answers follow the order of the checked list, not their original order; with no answers
        // the list is left as it is.
        if(hasAnswers()){
            List<Answer> checkedAnswers = new ArrayList<>();
            for (Integer index : getChecked()) {
                checkedAnswers.add(answers.get(index));
            }
            answers = checkedAnswers;
        }

        // Afterwards isRequired reads false, getChecked returns a fresh empty list so isAnswered
        // is false, and getChoiceType falls back to single choice.
        required = null;
        checked = null;
        formula = null;
        choiceType = null;
        image = null;
    }



    public String getImage() {
        return image;
    }
}
