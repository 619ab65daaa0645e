/*
 * Checks the vitals grid of the patient page: which cards the care plan yields with their latest
 * readings, how the grid fills when a plan update arrives, and measuring from a card's icon.
 * Measuring takes two hops. The page starts the sensor provider chooser for result, the test plays
 * a provider app answering the chooser with a pulse bundle, and the chooser's result is handed
 * back to the page, which refreshes the card. For a questionnaire card the survey file is first
 * downloaded by a started service, and only then is the chooser started.
 */
package com.bratevik.carecontrol.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;

import com.bratevik.carecontrol.R;
import com.bratevik.cpm.lib.MeasurementsDataHelper;
import com.bratevik.cpm.lib.model.ProviderMeasurements;
import com.bratevik.cpm.lib.model.Pulse;
import com.bratevik.cpmapiservice.activities.SensorProviderChooserActivity;
import com.bratevik.testing.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 1 and 2: the vitals grid of a patient page, and measuring from its cards. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(qualifiers = "h1200dp")  // all cards on the screen
public class VitalsGridTest extends PatientScreensTestBase {

    private static android.support.v7.widget.RecyclerView panel(Activity activity) {
        // The grid is reached through the seeded patient's page, so only that patient's cards are
        // counted.
        return (android.support.v7.widget.RecyclerView) page((MainActivity) activity).getView().findViewById(R.id.panel);
    }

    @Test
    public void cardsShowThePlansTypesWithTheLatestReadingsAndTodaysSteps() throws Exception {
        // mainWithCard waits for the 90 bpm card, the newer of the two seeded pulse readings.
        MainActivity activity = mainWithCard("90 bpm");
        // 300 steps is the current reading; the 500 from 72 hours back must not show as today's
        // steps.
        await(() -> card(activity, "300 steps") != null);
        // Seven cards, one for each seeded type: weight, pulse, blood pressure, steps, presence,
        // safety and the questionnaire.
        assertEquals(7, panel(activity).getAdapter().getItemCount());
        for (String reading : new String[]{"70.5 kg", "120/80 mmHg", "Hall", "Keys at Hall", "KOOS"}) {
            assertNotNull(reading, card(activity, reading));
        }
    }

    @Test
    public void cardsAreBuiltWhenThePlanUpdateArrives() throws Exception {
        signedIn(ALL_RIGHTS);
        MainActivity activity = openMain();
        // Before any plan has loaded, the page shows the empty-plan text.
        assertTrue(texts(page(activity).getView()).contains(activity.getString(R.string.care_plan_is_empty)));
        // The page asks for the plan after its load delay; the host runs the service it starts
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Host.runStartedServices();
        // The grid fills only after the started service has delivered the plan.
        await(() -> panel(activity).getAdapter().getItemCount() == 7);
    }

    @Test
    public void iconStartsTheChooserAndAMeasurementRefreshesTheCard() throws Exception {
        MainActivity activity = mainWithCard("90 bpm");
        // The icon starts a measurement, while a click on the card itself opens the history
        // screen.
        card(activity, "90 bpm").findViewById(R.id.icon).performClick();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1001, request.requestCode);
        assertEquals(SensorProviderChooserActivity.class.getName(), request.intent.getComponent().getClassName());
        // The category selects pulse providers.
        assertTrue(request.intent.hasCategory("com.bratevik.category.PULSE"));

        // The host's part: a provider app that measures pulse 150
        ComponentName provider = new ComponentName("com.example.provider", "com.example.provider.Measure");
        // The provider is registered with an ACTION_PICK filter carrying the pulse category, so
        // the chooser can resolve it.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(provider);
        IntentFilter filter = new IntentFilter(Intent.ACTION_PICK);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory("com.bratevik.category.PULSE");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(provider, filter);
        // Built from the page's own request, the chooser starts the provider for result, and that
        // request is answered below.
        SensorProviderChooserActivity chooser = Robolectric.buildActivity(SensorProviderChooserActivity.class, request.intent).setup().get();
        MeasurementsDataHelper data = new MeasurementsDataHelper();
        // The pulse is stamped now, so 150 becomes the newest reading.
        data.putPulse(new ProviderMeasurements<>(List.of(new Pulse(System.currentTimeMillis(), "bpm", 150))));
        data.putMeasurementsProviderPackage("com.example.provider");
        // The chooser's pending request to the provider is taken off its queue and answered with
        // RESULT_OK and the measurement bundle.
        shadowOf(chooser).receiveResult(shadowOf(chooser).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().putExtras(data.getBundle()));
        Host.await(chooser::isFinishing);

        // The page receives exactly the result code and intent the chooser set on finishing.
        shadowOf(activity).receiveResult(request.intent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        await(() -> card(activity, "150 bpm") != null);
    }

    @Test
    public void surveyFileIsDownloadedBeforeTheChooserOpens() throws Exception {
        MainActivity activity = mainWithCard("KOOS");
        card(activity, "KOOS").findViewById(R.id.icon).performClick();
        // While the survey downloads, the progress dialog shows and no chooser has been started
        // yet.
        await(() -> activity.getSupportFragmentManager().findFragmentByTag("ProgressDialogFragment") != null);
        assertEquals(null, shadowOf(activity).peekNextStartedActivityForResult());

        // The download runs in a started service, which the host runs only on request, so the
        // chooser follows this call.
        Host.runStartedServices();
        await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertTrue(chooser.hasCategory("com.bratevik.category.KOOS_QUESTIONNAIRE"));
        String file = chooser.getStringExtra("com.bratevik.libcommon.KEY_FILE");
        assertTrue(file, file.endsWith("/survey-1/survey-1"));
        // The file at the passed path holds the survey JSON, with the survey id as both its
        // directory and file name.
        assertEquals("{\"id\":\"survey-1\",\"sections\":[]}", new String(Files.readAllBytes(new File(file).toPath()), "UTF-8"));
        // The progress dialog is removed once the download is done.
        await(() -> activity.getSupportFragmentManager().findFragmentByTag("ProgressDialogFragment") == null);
    }
}
