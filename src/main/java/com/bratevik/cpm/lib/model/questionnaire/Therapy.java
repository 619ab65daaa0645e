/*
 * Questionnaire variant whose score is the plain average of its enabled exercises' whole-number
 * scores instead of a formula, shown as an integer and carrying its own alert levels.
 */
package com.bratevik.cpm.lib.model.questionnaire;

import com.bratevik.cpm.lib.expr.SyntaxException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Therapy extends Questionnaire {

    private String subType;

    /**
     * Held apart from the inherited questions list; the average uses only these exercises.
     */
    protected List<Exercise> items;
    private AlertLevels alertLevels;

    public String getSubType() {
        return subType;
    }

    public void setSubType(String subType) {
        this.subType = subType;
    }

    public List<Exercise> getExcercises() {
        if (items == null){
            items = new ArrayList<>();
        }

        Iterator<Exercise> iterator = items.iterator();
        while (iterator.hasNext()){
            Exercise q = iterator.next();
            if (!q.isEnabled()) iterator.remove();
        }

        return items;
    }

    @Override
    protected double calculateScoreFromQuestions() throws SyntaxException {
        double score = 0d;

        List<Exercise> questions = getExcercises();
        // For example, exercise scores of 3, 4 and 5 give 12 / 3 = 4.0. An empty list gives 0,
        // which is still marked as calculated.
        if (questions.size() > 0){
            for (Question question : questions){
                score += question.calculateScore(0);
            }

            score /= (double) questions.size();
        }

        // calculateScore stores the score again after rounding to 0 decimals, so an average of 3.5
        // ends up as 4.0.
        setScore(score);
        setCalculated(true);

        return score;
    }

    @Override
    public String getResultString() {
        String s;
        try {
            double score = getScore();
            // The int cast truncates; since the score was already rounded to a whole number, this
            // simply drops ".0".
            s = String.valueOf((int) score);
        } catch (ItemNotCalculatedException e) {
            e.printStackTrace();

            s = "Not calculated";
        }

        return s;
    }

    @Override
    public int getFractionLength() {
        // The value is fixed at 0, so calculateScore() always rounds to a whole number and
        // getScoreString prints integers.
        return 0;
    }

    @Override
    public AlertLevels getAlertLevels() {
        return alertLevels;
    }
}
