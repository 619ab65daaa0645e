/*
 * Scores questionnaires parsed with the questionnaire Gson. In the KOOS case, checked answers feed
 * the question formulas, question scores feed the section formula, and section scores feed the top
 * formula, with rounding to fractionLength. The pain case also checks that bad question formulas
 * raise SyntaxException. The therapy case turns checked repetition options into a percentage.
 * Robolectric supplies the Application that getTitle needs for string resources.
 */
package com.bratevik.cpm.lib.model.questionnaire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bratevik.cpm.lib.expr.SyntaxException;
import com.bratevik.cpm.lib.json.CpmLibGsonFactory;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class QuestionnaireScoringTest {
    private final Gson gson = CpmLibGsonFactory.createGsonForQuestionnaire();

    @Test
    public void koosScoresThroughSectionsWithAnsweredCountAndRounding() throws Exception {
        KoosQuestionnaire koos = gson.fromJson("""
                {"id":"koos","fractionLength":1,"formula":"{s1} / 3","image":"k.png",
                 "displayingFormat":"Total {koos}, pain {s1}, q1 {q1}","alertOptions":{"text":"Score {koos}"},
                 "sections":[{"id":"s1","minRequired":1,"formula":"({q1} + {q2}) / {ANSWERED}","questions":[
                   {"id":"q1","formula":"{a1} + {a2}","image":"q.png",
                    "answers":[{"id":"a1","text":"no","score":1},{"id":"a2","text":"yes","score":2.54}]},
                   {"id":"q2","formula":"{b1}","answers":[{"id":"b1","score":4}]}]}]}""",
                KoosQuestionnaire.class);
        Section s1 = koos.getSections().get(0);
        Question q1 = s1.getQuestions().get(0);
        // The checked list holds answer indexes, so index 1 selects a2 with score 2.54, and only
        // that answer counts in {a1} + {a2}.
        q1.getChecked().add(1);

        // q1 = 2.54 rounded to 2.5; q2 unanswered = 0; s1 = 2.5 / 1 answered; koos = 0.8333 -> 0.8
        assertEquals(0.8, koos.calculateScore(), 0);
        // A question with nothing checked scores 0 rather than failing.
        assertEquals(0, koos.getScore("q2"), 0);
        // Each {id} placeholder in displayingFormat is replaced by that id's score after rounding.
        assertEquals("Total 0.8, pain 2.5, q1 2.5", koos.getResultString());
        assertEquals("Score 0.8", koos.getAlertString());

        // This call drops unchecked answers and nulls the formulas and images, so it has to come
        // after the scoring calls that read them.
        koos.prepareToBeSent();
        assertEquals(1, q1.getAnswers().size());
        assertEquals("a2", q1.getAnswers().get(0).getId());
        assertNull(q1.getFormula());
        assertNull(q1.getImage());
        assertNull(s1.getFormula());
        assertNull(koos.getFormula());
        assertNull(koos.getImage());
    }

    @Test
    public void painScoresFromQuestionsAndReportsFormulaErrors() throws Exception {
        String json = """
                {"id":"pain","fractionLength":0,"formula":"max({p1}, {p2})","questions":[
                  {"id":"p1","formula":"%s","answers":[{"id":"x","score":3}],"checked":[0]},
                  {"id":"p2","formula":"{y} * 2","answers":[{"id":"y","score":4.2}],"checked":[0]}]}""";
        // With {x} as p1's formula, p1 = 3 and p2 = 4.2 * 2 = 8.4; max gives 8.4, and
        // fractionLength 0 rounds it to 8.
        PainQuestionnaire pain = gson.fromJson(String.format(json, "{x}"), PainQuestionnaire.class);
        assertEquals(8, pain.calculateScore(), 0);
        assertEquals("8", pain.getResultString());

        // Both an unknown placeholder {z} and a dangling "+" must fail, with the message naming
        // question p1.
        for (String formula : new String[]{"{x} + {z}", "{x} +"}) {
            try {
                gson.fromJson(String.format(json, formula), PainQuestionnaire.class).calculateScore();
                fail(formula);
            } catch (SyntaxException e) {
                assertTrue(e.getMessage(), e.getMessage().startsWith("Error in p1 question formula"));
            }
        }
    }

    @Test
    public void therapyScoresPercentOfRepetitions() throws Exception {
        Therapy therapy = gson.fromJson("""
                {"id":"t","items":[{"id":"e1","repetitions":10,"sessions":2,"checked":[3]},
                                   {"id":"e2","repetitions":4,"sessions":1,"checked":[0]}]}""", Therapy.class);
        // e1: 9 of 10 = 90 %; e2: "1 or less" of 4 = 25 %; mean 57.5 rounds to 58
        assertEquals(58, therapy.calculateScore(), 0);
        assertEquals("58", therapy.getResultString());
        // The title is built from the exercise's repetitions and sessions through the app's
        // resources.
        assertEquals("10 repetitions × 2 sessions",
                therapy.getExcercises().get(0).getTitle(RuntimeEnvironment.getApplication()));
    }
}
