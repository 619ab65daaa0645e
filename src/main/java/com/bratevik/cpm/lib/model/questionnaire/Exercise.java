/*
 * A question about completing a set number of repetitions. Its answer choices are built on each
 * call from repetitions, and its score is the percentage of repetitions reached by the chosen
 * answer, rounded to the requested decimals. The first checked list index, not an answer id, picks
 * the answer. It also supplies its own alert levels and a display title that puts the optional
 * title in front of a localized repetitions-and-sessions text.
 */
package com.bratevik.cpm.lib.model.questionnaire;

import android.content.Context;
import android.text.TextUtils;

import com.bratevik.cpm.lib.R;
import com.bratevik.cpm.lib.expr.SyntaxException;

import java.util.ArrayList;
import java.util.List;

public class Exercise extends Question {
    public static final String FIELD_REPETITIONS = "repetitions";
    public static final String FIELD_SESSIONS = "sessions";


    private static final String NAME_REPETITIONS = "{REPS}";
    private static final String NAME_SESSIONS = "{SSNS}";

    private int repetitions;
    private int sessions;
    private String name;
    private String title;

    private AlertLevels alertLevels;

    /**
     * Caps how many answer choices are built; with fewer repetitions, one choice per count is
     * built instead.
     */
    private int numberOfAnswers = 5;

    @Override
    public List<Answer> getAnswers() {
        List<Answer> answers = new ArrayList<>();
        int max = Math.min(numberOfAnswers, repetitions);
        // The first choice covers all lower counts. Example: repetitions 10 and cap 5 give, in
        // list order, ids _4 "6 or less", _3 "7", _2 "8", _1 "9", _0 "10".
        answers.add(new Answer(getId() + "_" + (max - 1), String.valueOf(repetitions-(max - 1)) + " or less"));
        for (int i = max - 2; i >= 0; --i) {
            answers.add(new Answer(getId() + "_" + i, String.valueOf(repetitions - i)));
        }
        // The list is rebuilt and stored on every call, replacing whatever answers the question
        // held.
        setAnswers(answers);
        return answers;
    }

    /**
     *
     * @param fractionLength length of the number after decimal point, -1 means any length
     * @return calculated score
     */
    @Override
    public double calculateScore(int fractionLength) throws SyntaxException {
        List<Integer> checked = getChecked();
        double score = 0;
        if (checked != null && checked.size() > 0) {
            // checked.get(0) is a list index, and size-1-index recovers the id suffix. For
            // example, repetitions 10 with "7" checked gives (10-3)*100/10 = 70. This is floating
            // point division, so fractions are kept for rounding.
            score = ((repetitions - (getAnswers().size() - 1 - checked.get(0))) * 100.0) / repetitions;
        }
        // Example: fractionLength 1 turns 66.666... into Math.round(666.66...) / 10 = 66.7, while
        // -1 keeps full precision; with nothing checked the score stays 0 and is still marked
        // calculated.
        if (fractionLength >= 0) {
            double degree = Math.pow(10, fractionLength);
            score = Math.round(score * degree) / degree;
        }
        setScore(score);
        calculated = true;
        return score;
    }


    @Override
    public AlertLevels getAlertLevels() {
        return alertLevels;
    }

    /**
     * Formats exercise_text_suffix with repetitions and sessions, then puts the title and a space
     * in front when the title is not empty.
     */
    public String getTitle(Context context) {
        String text = context.getString(R.string.exercise_text_suffix, String.valueOf(repetitions), String.valueOf(sessions));
        if (!TextUtils.isEmpty(title)) {
            text = title + " " + text;
        }
        return text;
    }

    public String getName() {
        return name;
    }

}
