/*
 * Scores one group of questions. If fewer enabled questions are answered than minRequired, it
 * returns 0 without evaluating anything and stays uncalculated. Otherwise it binds each question's
 * score to "{id}" and the answered count to "{ANSWERED}", evaluates the section formula, rounds
 * the result and stores it. Alert text is produced by replacing the section and question
 * placeholders, and getQuestions removes disabled questions in place.
 */
package com.bratevik.cpm.lib.model.questionnaire;

import android.text.TextUtils;

import com.bratevik.cpm.lib.expr.Expr;
import com.bratevik.cpm.lib.expr.Parser;
import com.bratevik.cpm.lib.expr.SyntaxException;
import com.bratevik.cpm.lib.expr.Variable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import timber.log.Timber;

public class Section implements ICalculatable, IAlertable {
    /**
     * Variable name for the number of answered questions, which the section formula can use, for
     * example "{ANSWERED} * 2".
     */
    private static final String NAME_ANSWERED = "{ANSWERED}";

    /**
     * Defaults to true. Questionnaire.getSections drops sections where this is false.
     */
    private boolean enabled = true;
    private String id;
    private String name;
    private List<Question> questions;
    private String formula;
    private double score;
    /**
     * Integer so that null can mean unset; getMinRequired turns null into 0 and stores that value.
     */
    private Integer minRequired;
    private AlertOptions alertOptions;
    private String image;
    private boolean calculated;

    @Override
    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public List<Question> getQuestions() {
        if (questions == null){
            questions = new ArrayList<>();
        }

        Iterator<Question> iterator = questions.iterator();
        while (iterator.hasNext()){
            Question q = iterator.next();
            if (!q.isEnabled()) iterator.remove();
        }

        return questions;
    }

    public String getFormula() {
        return formula;
    }

    @Override
    public double getScore() throws ItemNotCalculatedException {
        if (!isCalculated()) {
            throw new ItemNotCalculatedException(id);
        }
        return score;
    }

    @Override
    public void setScore(double score) {
        this.score = score;
    }

    public Integer getMinRequired() {
        if (minRequired == null) minRequired = 0;
        return minRequired;
    }

    @Override
    public AlertOptions getAlertOptions() {
        return alertOptions;
    }

    @Override
    public AlertLevels getAlertLevels() {
        return null;
    }

    @Override
    public double calculateScore(int fractionLength) throws SyntaxException {
        Timber.i("[calculateScore] Section: " + getId());

        double score = 0;

        // For example, with minRequired 3 and 2 answered, this returns 0 without parsing and
        // leaves calculated false. The parent formula then sees 0 for this section, while getScore
        // throws and placeholders show "-".
        if (getNumberAnswered() < getMinRequired()) score = 0;
        else {
            Parser parser = new Parser(new char[]{});

            Variable answered = Variable.make(NAME_ANSWERED);
            parser.allow(answered);
            // The answered count is taken again here, which also prunes the list again. The int is
            // bound as the variable's value.
            answered.setValue(getNumberAnswered());

            StringBuilder str = new StringBuilder();
            double qScore;
            for (Question q: getQuestions()){
                str.delete(0, str.length());
                Variable v = Variable.make(str.append(Questionnaire.ID_START).append(q.getId()).append(Questionnaire.ID_END).toString());
                parser.allow(v);

                // Each question is scored with the same fractionLength that the section is rounded
                // to.
                qScore = q.calculateScore(fractionLength);
                v.setValue(qScore);
            }

            // Parse the formula string
            Expr expr;
            try {
                // A parse failure is logged and rethrown with the section id and the parser's
                // explanation.
                expr = parser.parseString(getFormula());
            } catch (SyntaxException e) {
                e.printStackTrace();

                Timber.e("[calculateScore] Error during parsing " + id + " section formula: " + e.explain());

                throw new SyntaxException("Error in " + id + " section formula: " + e.explain());
            }

            score = expr.value();

            // Rounds half up in the same way as Questionnaire: with 1 decimal, 2.46 becomes
            // round(24.6) / 10, which is 2.5.
            if (fractionLength >= 0) {
                double d = Math.pow(10.0, fractionLength);
                score = Math.round(score * d) / d;
            }

            setScore(score);
            // The flag is set only on this path, so only a section that met its minimum counts as
            // calculated.
            calculated = true;
        }

        return score;
    }

    public int getNumberAnswered(){
        int n = 0;

        // Counts only enabled questions, because getQuestions has already removed the disabled
        // ones.
        for (Question i : getQuestions() ){
            if (i.isAnswered()) n++;
        }

        return n;
    }

    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public boolean isCalculated() {
        return calculated;
    }

    @Override
    public String getAlertString(int fractionLength) {
        // alertOptions must be set before this call, and a null or empty text is returned
        // unchanged.
        String format = getAlertOptions().getText();

        if (!TextUtils.isEmpty(format)) {
            format = getStringFromFormat(format, fractionLength);
            Timber.i("[getAlertString] Section " + getId() + ": " + format);

        } else {
            Timber.i("[getAlertString] Section " + getId() + ": " + format);

        }

        return format;
    }

    /**
     * Returns formated result string which should display for result.
     * @param format Format of displaying string,
     *               {id of section} for section score,
     *               {id of question} for each question score.
     *
     * @return Formated result string
     */
    private String getStringFromFormat(String format, int fractionLength){
        // Only the first occurrence of each placeholder is replaced, and uncalculated items show
        // "-".
        StringBuilder result = new StringBuilder(format);
        StringBuilder id = new StringBuilder();
        int i;

        id.append(Questionnaire.ID_START).append(getId()).append(Questionnaire.ID_END);

        i = result.indexOf(id.toString());
        if (i >= 0) result.replace(i, i + id.length(), Questionnaire.getScoreString(this, fractionLength));

        for (Question q : getQuestions()) {
            id.delete(0, id.length());
            id.append(Questionnaire.ID_START).append(q.getId()).append(Questionnaire.ID_END);

            i = result.indexOf(id.toString());
            if (i >= 0) result.replace(i, i + id.length(), Questionnaire.getScoreString(q, fractionLength));
        }

        return result.toString();
    }

    public void prepareToBeSent() {
        formula = null;
        // Once this is cleared, a later getMinRequired call returns 0, so no minimum applies.
        minRequired = null;

        List<Question> enabledQuestions = getQuestions();

        for (Question q: enabledQuestions) q.prepareToBeSent();

        questions = enabledQuestions;

        image = null;
    }

    public String getImage() {
        return image;
    }
}
