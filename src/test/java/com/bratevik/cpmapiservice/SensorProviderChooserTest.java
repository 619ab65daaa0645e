/*
 * Tests SensorProviderChooserActivity by installing fake provider activities that answer
 * ACTION_PICK with the pulse category, starting the chooser as the care app does, and answering
 * its request. It checks that the patient token and the plan's sensors reach the provider, and
 * that only the measurement asked for is returned and posted. It also checks that a threshold
 * alarm follows, that several providers lead to the system chooser and none to a toast, and that
 * cancel and error results go back to the caller. When the repository cannot be reached, the
 * upload is queued and a dialog reports the delay.
 */
package com.bratevik.cpmapiservice;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;

import com.bratevik.cpm.lib.MeasurementsDataHelper;
import com.bratevik.cpm.lib.SensorsHelper;
import com.bratevik.cpm.lib.model.ProviderMeasurements;
import com.bratevik.cpm.lib.model.Pulse;
import com.bratevik.cpm.lib.model.Weight;
import com.bratevik.cpm_api_service.R;
import com.bratevik.carecontrol.FCBPrefUtls;
import com.bratevik.cpmapiservice.activities.SensorProviderChooserActivity;
import com.bratevik.reliablequeue.QueuesManager;
import com.bratevik.stubs.server.ServerStandIn;
import com.bratevik.testing.Host;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 2: measuring through a provider app, started as ReadingsGridFragment starts the chooser. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class SensorProviderChooserTest extends CpmTestBase {
    /**
     * The same category goes into the providers' filters and the chooser's request, which is what
     * makes them match.
     */
    private static final String PULSE = "com.bratevik.category.PULSE";

    /** The host's part: another app with an activity that measures pulse. */
    private static void installProvider(String name) {
        ComponentName component = new ComponentName("com.example.provider", "com.example.provider." + name);
        // The shadow package manager has to know the activity before a filter can be attached to
        // it.
        shadowOf(Host.app().getPackageManager()).addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(Intent.ACTION_PICK);
        // Implicit activity starts resolve only to filters with CATEGORY_DEFAULT, so without it
        // the provider would never be found.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(PULSE);
        shadowOf(Host.app().getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    private static SensorProviderChooserActivity startChooser() {
        return startChooser(PULSE, null, null);
    }

    /** The provider answers with pulse, and with weight that was not asked for. */
    private static void measure(SensorProviderChooserActivity chooser, int pulse) {
        MeasurementsDataHelper data = new MeasurementsDataHelper();
        // The weight is extra data the provider was not asked for; the assertions check that it is
        // dropped.
        data.putPulse(new ProviderMeasurements<>(List.of(new Pulse(System.currentTimeMillis(), "bpm", pulse))));
        data.putWeight(new ProviderMeasurements<>(List.of(new Weight(System.currentTimeMillis(), "kg", 80))));
        data.putMeasurementsProviderPackage("com.example.provider");
        // get, unlike peek, removes the request, and the request is answered with RESULT_OK and
        // the provider's bundle.
        ShadowActivity.IntentForResult request = shadowOf(chooser).getNextStartedActivityForResult();
        shadowOf(chooser).receiveResult(request.intent, Activity.RESULT_OK, new Intent().putExtras(data.getBundle()));
    }

    private static List<JsonObject> posted(ServerStandIn server) {
        // The first eight entries are the seeded measurements, so whatever remains was posted by
        // the chooser.
        return server.measurements().subList(8, server.measurements().size());
    }

    @Test
    public void measurementIsPostedReturnedAndChecked() {
        // The locally saved plan supplies the sensor MAC sent to the provider and the pulse bounds
        // used by the check.
        savePlan(PATIENT);
        installProvider("Measure");
        SensorProviderChooserActivity chooser = startChooser();
        // the system's chooser, as the app's own vital-signs plug-in measures pulse too
        Intent asked = shadowOf(chooser).peekNextStartedActivityForResult().intent.getParcelableExtra(Intent.EXTRA_INTENT);
        // The provider request is wrapped inside the chooser intent as EXTRA_INTENT.
        assertTrue(asked.hasCategory(PULSE));
        assertEquals(PATIENT, asked.getStringExtra("com.bratevik.libcommon.KEY_PATIENT_TOKEN"));
        assertEquals("00:11:22:33:44:55", SensorsHelper.extractSensors(asked).get(0).getMac());

        // 150 is above the plan's pulse alarm high of 140.
        measure(chooser, 150);
        // Posting and checking finish asynchronously, so the wait covers both the finish and the
        // alarm.
        Host.await(() -> chooser.isFinishing() && !alarms().isEmpty());
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        MeasurementsDataHelper returned = new MeasurementsDataHelper(shadowOf(chooser).getResultIntent().getExtras());
        assertEquals(150, returned.getPulse().getData().get(0).getPulse());
        assertNull(returned.getWeight());
        List<JsonObject> posted = posted(server);
        // Only the pulse is posted; the unrequested weight is not.
        assertEquals(1, posted.size());
        assertEquals(150, posted.get(0).getAsJsonObject("data").get("pulse").getAsInt());
        assertEquals(4, alarms().get(0).severity);
    }

    @Test
    public void severalProvidersGetAChooserAndNoneAToast() {
        // No activity matches the ECG category, so the chooser finishes straight away with result
        // code 2 and a toast.
        SensorProviderChooserActivity none = startChooser("com.bratevik.category.ECG", null, null);
        assertTrue(none.isFinishing());
        assertEquals(2, shadowOf(none).getResultCode());
        assertEquals(Host.app().getString(R.string.msg_no_application_found), ShadowToast.getTextOfLatestToast());

        installProvider("First");
        installProvider("Second");
        // With two matching providers, the request goes through ACTION_CHOOSER with the app's
        // title.
        Intent started = shadowOf(startChooser()).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, started.getAction());
        assertEquals(Host.app().getString(R.string.choose_measurement_app), started.getStringExtra(Intent.EXTRA_TITLE));
    }

    @Test
    public void providerCancelOrErrorReturnsToTheCaller() {
        installProvider("Measure");
        SensorProviderChooserActivity cancelled = startChooser();
        // A cancel with null data is passed straight back as RESULT_CANCELED.
        shadowOf(cancelled).receiveResult(shadowOf(cancelled).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertTrue(cancelled.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());

        SensorProviderChooserActivity failed = startChooser();
        // The provider's error extra has to reach the caller unchanged, along with its result
        // code.
        Intent error = new Intent().putExtra("extra_error", "Sensor not found");
        shadowOf(failed).receiveResult(shadowOf(failed).getNextStartedActivityForResult().intent, 2, error);
        assertTrue(failed.isFinishing());
        assertEquals(2, shadowOf(failed).getResultCode());
        assertEquals("Sensor not found", shadowOf(failed).getResultIntent().getStringExtra("extra_error"));
        // Neither the cancel nor the error posts anything.
        assertTrue(posted(server).isEmpty());
    }

    @Test
    public void serverDownQueuesTheMeasurementAndTellsOfTheDelay() {
        FCBPrefUtls.saveRepositoryHost(Host.app(), "127.0.0.1:1");
        installProvider("Measure");
        SensorProviderChooserActivity chooser = startChooser();
        measure(chooser, 80);
        // The dialog appears only after the upload has failed.
        Host.await(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(Host.app().getString(R.string.measurement_delayed), shadowOf(dialog).getMessage());
        // The measurement waits in the "repository_measurements" queue.
        assertFalse(QueuesManager.isEmpty(Host.app(), "repository_measurements"));

        // The chooser finishes and returns its result only after the dialog is confirmed.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.await(chooser::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        assertEquals(80, new MeasurementsDataHelper(shadowOf(chooser).getResultIntent().getExtras()).getPulse().getData().get(0).getPulse());
    }
}
