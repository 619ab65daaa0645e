/*
 * Drives the measurement history screen under Robolectric. The screen is reached in one of three
 * ways: through the intent the main screen starts for a vitals card, through the reports tab's
 * daily watch, or by building it directly with patient token and type extras. Each test waits on
 * the main looper until loaded rows appear and reads them as the recycler's shown texts. It can
 * also switch to the chart through the menu and capture the strings the chart draws on an
 * offscreen canvas. Expected values such as 90 and 72 bpm or 300 and 500 steps are the readings
 * seeded by the base class.
 */
package com.bratevik.carecontrol.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import com.bratevik.carecontrol.R;
import com.bratevik.carecontrol.ui.fragments.ReportsFragment;

import org.achartengine.GraphicalView;
import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 3 and 4: a measurement type's history as a list and a chart, and the daily watch. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(qualifiers = "h1200dp")
public class MeasurementsHistoryTest extends PatientScreensTestBase {

    /** Opens the history screen the main screen asked for, as the system does. */
    private static MeasurementsHistoryActivity openHistory(MainActivity main) {
        // Takes the next started-for-result request off the main screen's queue, so a second call
        // needs a second start from the main screen.
        return historyController(main).get();
    }

    private static ActivityController<MeasurementsHistoryActivity> historyController(MainActivity main) {
        // The class-name check confirms the main screen's request was for the history screen
        // before that same intent, with its extras, is used to build it.
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(MeasurementsHistoryActivity.class.getName(), intent.getComponent().getClassName());
        // setup takes the screen through create, start and resume, so the activity is already
        // showing; callers that must recreate or destroy it keep this controller.
        return Robolectric.buildActivity(MeasurementsHistoryActivity.class, intent).setup();
    }

    /** The history screen of a measurement type of the patient, opened by a carer with every right. */
    private MeasurementsHistoryActivity historyOfType(int type) {
        // The credentials are stored before the screen is built, so it starts with the carer
        // already signed in.
        signedIn(ALL_RIGHTS);
        return Robolectric.buildActivity(MeasurementsHistoryActivity.class, new Intent(app, MeasurementsHistoryActivity.class)
                .putExtra("extra_patient_token", PATIENT).putExtra("extra_measurement_type", type)).setup().get();
    }

    private static View content(MeasurementsHistoryActivity history) {
        // List and chart are both looked up under whatever fragment fills content_container at the
        // time of the call, so a fragment swapped in by the menu is still found.
        return history.getSupportFragmentManager().findFragmentById(R.id.content_container).getView();
    }

    private static List<String> rows(MeasurementsHistoryActivity history) {
        // Only shown text views count, so rows the recycler has not laid out are absent until
        // scrolled into view.
        return texts(content(history).findViewById(R.id.recycler));
    }

    /** The texts the chart draws. */
    private static List<String> chartTexts(MeasurementsHistoryActivity history) {
        ViewGroup container = (ViewGroup) content(history).findViewById(R.id.chart_container);
        // The chart is taken as the container's first child, so callers must wait until the
        // container has a child, as the daily watch test does.
        GraphicalView chart = (GraphicalView) container.getChildAt(0);
        List<String> drawn = new ArrayList<>();
        // Drawing into a 480 by 320 bitmap through a canvas whose drawText records rather than
        // paints collects every label, value and title the chart writes, in draw order.
        chart.draw(new Canvas(Bitmap.createBitmap(480, 320, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                drawn.add(text);
            }
        });
        return drawn;
    }

    @Test
    public void cardOpensItsHistoryListAndTheMenuSwitchesToAChartOfTheSameValues() throws Exception {
        MainActivity main = mainWithCard("90 bpm");
        card(main, "90 bpm").performClick();
        MeasurementsHistoryActivity history = openHistory(main);
        // The list fills asynchronously, so the newest reading is awaited before the older one is
        // checked directly.
        await(() -> rows(history).contains("90 bpm"));
        assertTrue(rows(history).contains("72 bpm"));

        shadowOf(history).clickMenuItem(R.id.history_mode);
        assertTrue(content(history).findViewById(R.id.chart_container).isShown());
        List<String> drawn = chartTexts(history);
        // The chart draws the values as bare numbers without their unit, together with the type
        // name.
        assertTrue(drawn.toString(), drawn.contains("90") && drawn.contains("72") && drawn.contains("Pulse"));
    }

    @Test
    public void questionnaireChartShowsTheScoresOfTheList() throws Exception {
        // Type 10 is the type of the seeded questionnaire scores 64 and 51.
        MeasurementsHistoryActivity history = historyOfType(10);
        await(() -> rows(history).contains("64 ") && rows(history).contains("51 "));  // score and its empty unit
        shadowOf(history).clickMenuItem(R.id.history_mode);
        List<String> drawn = chartTexts(history);
        assertTrue(drawn.toString(), drawn.contains("64") && drawn.contains("51"));
    }

    @Test
    public void weekOfStepsDrillsIntoTheTappedDay() throws Exception {
        MainActivity main = mainWithCard("300 steps");
        card(main, "300 steps").performClick();
        MeasurementsHistoryActivity history = openHistory(main);
        await(() -> rows(history).contains("300 steps"));
        ((RadioButton) content(history).findViewById(R.id.last_week)).performClick();
        // Switching to the last week widens the range, so the 500-step reading from 72 hours ago
        // joins today's 300.
        await(() -> rows(history).contains("500 steps"));

        RecyclerView list = (RecyclerView) content(history).findViewById(R.id.recycler);
        list.getChildAt(0).performClick();  // today, newest first
        // Tapping a week row drills down, which shows as the last_day button becoming checked.
        assertTrue(((RadioButton) content(history).findViewById(R.id.last_day)).isChecked());
        // the day has a row per hour, newest first: the row of this hour, which holds the steps, is brought into view
        await(() -> {
            // With hourly rows newest first, the current hour h sits at index 23 minus h; at 14:xx
            // that is row 9. Scrolling is repeated on every pass because reloads can reset the
            // position.
            list.scrollToPosition(23 - new DateTime().getHourOfDay());
            return !rows(history).contains("500 steps") && rows(history).contains("300 steps");
        });
    }

    @Test
    public void typeWithoutReadingsShowsItsEmptyText() throws Exception {
        // Type 1 has no seeded readings.
        MeasurementsHistoryActivity history = historyOfType(1);
        // Both the progress dialog being gone and the empty view being shown are required, so the
        // text checks run only once loading has ended.
        await(() -> history.getSupportFragmentManager().findFragmentByTag("ProgressDialogFragment") == null
                && content(history).findViewById(R.id.empty).isShown());
        assertTrue(texts(content(history)).contains("No Temperature data"));
        assertTrue(rows(history).isEmpty());
    }

    @Test
    public void dailyWatchShowsStepsPresenceAndSafetyOnOneChart() throws Exception {
        signedIn(ALL_RIGHTS);
        carePlanLoaded();
        MainActivity main = openMain();
        // Tab index 2 is the reports tab; its daily_watch button starts the history screen through
        // the main screen.
        openTab(main, 2, ReportsFragment.class).findViewById(R.id.daily_watch).performClick();
        ActivityController<MeasurementsHistoryActivity> controller = historyController(main);
        MeasurementsHistoryActivity history = controller.get();
        // The chart is added only once its data has arrived, and chartTexts needs that child to
        // exist.
        await(() -> ((ViewGroup) content(history).findViewById(R.id.chart_container)).getChildCount() > 0);
        List<String> drawn = chartTexts(history);
        // The presence row's label is the seeded location, and the safety row's label joins
        // location and object with a colon.
        assertTrue(drawn.toString(), drawn.contains("Steps by 10 minutes") && drawn.contains("Presence") && drawn.contains("Hall:Keys") && drawn.contains("300"));
        // Recreated with its data, the screen is left before the redraw falls due
        controller.recreate().pause().stop().destroy();
        // Advancing the clock one second after destroy runs anything the screen scheduled within
        // that time, and the test fails if that work throws on the destroyed screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
