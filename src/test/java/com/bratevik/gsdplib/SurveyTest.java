/*
 * Drives the questionnaire plug-in's MainActivity as a user would, after the chooser starts it
 * with a zipped questionnaire file written for the run. The KOOS file has two sections, a required
 * single-choice question and a multiple-choice question. It has images for one answer and for the
 * second section, while the third question's image is left out of the zip. Tests answer, navigate,
 * rotate and cancel through the base class's click, choose and confirm helpers. They then hand the
 * plug-in's result back to the chooser and inspect the returned extras, the row the test server
 * received and the alarm the check raised.
 */
package com.bratevik.gsdplib;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.LinearLayout;

import com.bratevik.cpm.lib.MeasurementsDataHelper;
import com.bratevik.cpm.lib.model.questionnaire.KoosQuestionnaire;
import com.bratevik.cpmapiservice.activities.SensorProviderChooserActivity;
import com.bratevik.gsdplib.ui.MainActivity;
import com.bratevik.testing.Host;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 1: KOOS and pain surveys, started from the chooser with a questionnaire file. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@GraphicsMode(GraphicsMode.Mode.NATIVE)  // the images are decoded as on a device
public class SurveyTest extends QuestionnaireTestBase {
    /**
     * Chooser categories that select the KOOS or the pain questionnaire; both start the same
     * MainActivity.
     */
    private static final String KOOS = "com.bratevik.category.KOOS_QUESTIONNAIRE";
    private static final String PAIN = "com.bratevik.category.PAIN_QUESTIONNAIRE";
    /** Pain (q1 required, q2 multiple choice, two answers needed), then Function (q3, whose image is missing). */
    private static final String KOOS_JSON = """
            {"id": "koos", "name": "KOOS knee survey", "formula": "{s1} + {s2}", "fractionLength": 0,
             "alertOptions": {"type": "care", "severity": "yellow", "condition": "{koos} < 50", "text": "KOOS {koos}"},
             "sections": [
              {"id": "s1", "name": "Pain", "minRequired": 2, "formula": "{q1} + {q2}", "alertOptions": {}, "questions": [
                {"id": "q1", "text": "How often is your knee painful?", "required": true, "formula": "{a1} + {a2}",
                 "alertOptions": {}, "answers": [{"id": "a1", "text": "Never", "score": 10, "image": "never.png"},
                                                 {"id": "a2", "text": "Always", "score": 0}]},
                {"id": "q2", "text": "Where does it hurt?", "choiceType": "m", "formula": "{b1} + {b2} + {b3}",
                 "alertOptions": {}, "answers": [{"id": "b1", "text": "Front", "score": 4},
                                                 {"id": "b2", "text": "Back", "score": 2},
                                                 {"id": "b3", "text": "Side", "score": 1}]}]},
              {"id": "s2", "name": "Function", "image": "function.png", "formula": "{q3}", "alertOptions": {}, "questions": [
                {"id": "q3", "text": "Can you climb stairs?", "image": "stairs.png", "formula": "{c1} + {c2}",
                 "alertOptions": {}, "answers": [{"id": "c1", "text": "Yes", "score": 20}, {"id": "c2", "text": "No", "score": 0}]}]}]}""";

    /**
     * Set by each test before the plug-in starts; returnResult and the later assertions read it.
     */
    private SensorProviderChooserActivity chooser;

    /**
     * Packs only never.png and function.png, so stairs.png, which q3 names, is absent from the
     * questionnaire's folder.
     */
    private ActivityController<MainActivity> startKoos() throws Exception {
        chooser = startChooser(KOOS, questionnaireFile("survey-1", KOOS_JSON, "never.png", "function.png"), null);
        return startPlugin(chooser, MainActivity.class);
    }

    @Test
    public void koosSurveyIsAnsweredScoredReturnedPostedAndChecked() throws Exception {
        // The plan is saved here because this test expects the posted survey to be checked and to
        // raise an alarm.
        savePlan(PATIENT);
        startKoos();
        assertEquals("KOOS knee survey", text(R.id.text_title));
        assertEquals("Pain", text(R.id.text_section));
        assertEquals("How often is your knee painful?", text(R.id.text_question));
        // Chooses Never (10), then Front and Side (4 + 1), then No (0) in the Function section.
        choose(0);
        click(R.id.btn_next);
        choose(0, 2);
        click(R.id.btn_next);
        assertEquals("Function", text(R.id.text_section));
        choose(1);
        click(R.id.btn_submit);
        // Submit only opens the confirm dialog; the activity finishes with a result after Yes.
        assertFalse(plugin.isFinishing());
        confirm(true);
        assertEquals(Activity.RESULT_OK, shadowOf(plugin).getResultCode());

        returnResult(chooser);
        // Posting and checking happen after the result reaches the chooser, so the test waits for
        // both the finish and the first alarm.
        Host.await(() -> chooser.isFinishing() && !alarms().isEmpty());
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        MeasurementsDataHelper returned = new MeasurementsDataHelper(shadowOf(chooser).getResultIntent().getExtras());
        KoosQuestionnaire koos = returned.getKoosQuestionnaire().getData().get(0);
        assertEquals(15, koos.getScore(), 0);   // q1 10 + q2 (4 + 1) + q3 0
        assertNull(returned.getPainQuestionnaire());
        // 15 is under the condition's 50, so the yellow care alert arrives as severity 5, and the
        // row is posted as type 10.
        JsonObject posted = postedAndAlarmed(10, "Alert in survey koos", 5);
        assertEquals(15, posted.getAsJsonObject("data").get("score").getAsInt());
    }

    @Test
    public void nextRefusesARequiredQuestionAndASectionBelowItsMinimum() throws Exception {
        startKoos();
        // Next with nothing chosen on the required q1 shows a toast and stays on q1.
        click(R.id.btn_next);
        assertEquals(plugin.getString(R.string.msg_answer_required), ShadowToast.getTextOfLatestToast());
        assertEquals("How often is your knee painful?", text(R.id.text_question));

        choose(0);
        click(R.id.btn_next);
        // q2 is not required, but leaving the section with only q1 answered falls short of
        // minRequired 2; the toast is formatted with 1 and 2, and the question does not advance.
        click(R.id.btn_next);
        assertEquals(plugin.getString(R.string.msg_section_not_completed, 1, 2), ShadowToast.getTextOfLatestToast());
        assertEquals("Where does it hurt?", text(R.id.text_question));
    }

    @Test
    public void multipleChoiceAnswersSurviveBackAndRotation() throws Exception {
        ActivityController<MainActivity> survey = startKoos();
        choose(1);
        click(R.id.btn_next);
        // Answer 1 is clicked twice, so it toggles off and leaves 0 and 2 checked.
        choose(0, 1, 2, 1);
        assertEquals(List.of(0, 2), checked());
        // Back restores q1's earlier single choice and Next restores q2's two choices, so answers
        // are kept for each question.
        click(R.id.btn_back);
        assertEquals(List.of(1), checked());
        click(R.id.btn_next);
        assertEquals(List.of(0, 2), checked());

        // The landscape qualifier and configurationChange recreate the activity, so plugin is
        // reassigned to the new instance before its views are read.
        RuntimeEnvironment.setQualifiers("+land");
        plugin = survey.configurationChange(plugin.getResources().getConfiguration()).get();
        idle();
        assertEquals("Where does it hurt?", text(R.id.text_question));
        assertEquals(List.of(0, 2), checked());
        // In landscape the answers are laid out horizontally, and Back stays visible on the second
        // question.
        assertEquals(LinearLayout.HORIZONTAL, ((LinearLayout) plugin.findViewById(R.id.answers_container)).getOrientation());
        assertEquals(View.VISIBLE, plugin.findViewById(R.id.btn_back).getVisibility());
    }

    @Test
    public void answerImagesShowAndAMissingQuestionImageFallsBackToTheSections() throws Exception {
        startKoos();
        // Only answer a1 names an image, which is shown as its left compound drawable; q1 has no
        // image, so the image view is gone.
        assertTrue(answer(0).getCompoundDrawables()[0] instanceof BitmapDrawable);
        assertNull(answer(1).getCompoundDrawables()[0]);
        assertEquals(View.GONE, plugin.findViewById(R.id.image).getVisibility());
        choose(0);
        click(R.id.btn_next);
        // Two answers meet the Pain section's minimum, so Next reaches the Function section.
        choose(0, 1);
        click(R.id.btn_next);

        // The questionnaire folder is the parent of the file path in the chooser's KEY_FILE extra,
        // the folder the zip was written to.
        File dir = new File(chooser.getIntent().getStringExtra("com.bratevik.libcommon.KEY_FILE")).getParentFile();
        // q3's stairs.png is missing, so a toast names the question and the expected path, and the
        // image view shows the section's function.png instead, read from the view's private mUri
        // field.
        assertEquals(plugin.getString(R.string.msg_question_image_doesnt_exist, "q3", new File(dir, "stairs.png").getPath()),
                ShadowToast.getTextOfLatestToast());
        View image = plugin.findViewById(R.id.image);
        assertEquals(View.VISIBLE, image.getVisibility());
        assertEquals(Uri.fromFile(new File(dir, "function.png")), ReflectionHelpers.getField(image, "mUri"));
    }

    @Test
    public void painSurveyIsReturnedAsPain() throws Exception {
        // A pain file with one question and no images; the PAIN category makes it come back as a
        // pain questionnaire.
        chooser = startChooser(PAIN, questionnaireFile("pain-1", """
                {"id": "pain", "name": "Pain", "formula": "{s1}", "sections": [
                  {"id": "s1", "name": "Now", "formula": "{p1}", "questions": [
                    {"id": "p1", "text": "How strong is the pain?", "formula": "{x1} + {x2}",
                     "answers": [{"id": "x1", "text": "Mild", "score": 3}, {"id": "x2", "text": "Severe", "score": 9}]}]}]}"""), null);
        startPlugin(chooser, MainActivity.class);
        // Severe scores 9; with only one question the test submits without pressing Next.
        choose(1);
        click(R.id.btn_submit);
        confirm(true);
        returnResult(chooser);
        Host.await(chooser::isFinishing);
        MeasurementsDataHelper returned = new MeasurementsDataHelper(shadowOf(chooser).getResultIntent().getExtras());
        assertEquals(9, returned.getPainQuestionnaire().getData().get(0).getScore(), 0);
        assertNull(returned.getKoosQuestionnaire());
        // The posted row has type 13, where the KOOS survey posts type 10.
        assertEquals(13, server.measurements().get(server.measurements().size() - 1).get("type").getAsInt());
    }

    @Test
    public void cancelAsksAndReturnsWithoutAResult() throws Exception {
        startKoos();
        // No keeps the survey open; Yes then finishes it with RESULT_CANCELED.
        click(R.id.btn_cancel);
        confirm(false);
        assertFalse(plugin.isFinishing());
        click(R.id.btn_cancel);
        confirm(true);
        assertTrue(plugin.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(plugin).getResultCode());

        // The row count taken before the result is handed back must not change, so a cancelled
        // survey posts nothing.
        int rows = server.measurements().size();
        returnResult(chooser);
        assertTrue(chooser.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(chooser).getResultCode());
        assertEquals(rows, server.measurements().size());
    }
}
