/*
 * Checks measurement groups against the patient's saved care plan, and checks the resend queue for
 * uploads. Setup saves the plan and posts a sticky broadcast with the SNA's extended info, so
 * checks that look at history find that patient. Each threshold test builds a one-group payload
 * through checkGroup and passes it to the base class's check. It then expects a single alarm with
 * a given severity and title, or none. The resend test queues an upload while the repository host
 * cannot be reached and confirms it stays queued. It then points the host at the test server and
 * confirms that the queue drains and the row and its alarm appear.
 */
package com.bratevik.cpmapiservice;

import android.content.Intent;

import com.bratevik.carecontrol.FCBPrefUtls;
import com.bratevik.cpm.lib.MeasurementsDataHelper;
import com.bratevik.cpm.lib.json.CpmLibGsonFactory;
import com.bratevik.cpm.lib.model.ProviderMeasurements;
import com.bratevik.cpm.lib.model.Pulse;
import com.bratevik.cpmapiservice.services.RepositoryQueueSender;
import com.bratevik.cpmapiservice.utils.MeasurementsUtils;
import com.bratevik.libsna.alarm.SnaAlarm;
import com.bratevik.reliablequeue.QueueSender;
import com.bratevik.reliablequeue.QueuesManager;
import com.bratevik.testing.Host;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 6: threshold checks against the care plan, each checker kind once; job 5: the resend queue. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ThresholdsAndResendTest extends CpmTestBase {

    @Before
    public void patientDevice() {
        savePlan(PATIENT);
        // The SNA's extended info, whose patient the history checks ask about
        Host.app().sendStickyBroadcast(new Intent("com.bratevik.libsna.ACTION_EXTENDED_INFO")
                .putExtra("com.bratevik.libsna.EXTRA_RESULT_SUCCESS", true)
                .putExtra("com.bratevik.libsna.EXTRA_INFO", "{\"token\": \"" + PATIENT + "\"}"));
    }

    /**
     * Wraps one measurement group in a payload for PATIENT from a fixed provider package; the
     * group string is inserted verbatim, so it must itself be a valid JSON object.
     */
    private static List<SnaAlarm> checkGroup(String group) {
        return check("""
                {"patientToken": "%s", "measurementsProviderApp": "com.example.provider", "measurements": [%s]}"""
                .formatted(PATIENT, group));
    }

    /**
     * Requires exactly one alarm, so a check that raises a second alarm for the same group fails
     * even when the first one matches.
     */
    private static void assertOneAlarm(List<SnaAlarm> alarms, int severity, String title) {
        assertEquals(1, alarms.size());
        assertEquals(severity, alarms.get(0).severity);
        assertEquals(title, alarms.get(0).title);
    }

    @Test
    public void vitalOutsideItsBoundsRaisesAlarmOrAlertAndInsideNone() {
        // Traced through the plan: 150 bpm gives severity 4 titled as an alarm, 125 bpm gives
        // severity 5 titled as an alert, and 80 bpm raises nothing.
        assertOneAlarm(checkGroup("{\"type\": 3, \"data\": [{\"pulse\": 150, \"unit\": \"bpm\"}]}"), 4, "Pulse alarm 150 bpm");
        assertOneAlarm(checkGroup("{\"type\": 3, \"data\": [{\"pulse\": 125, \"unit\": \"bpm\"}]}"), 5, "Pulse alert 125 bpm");
        assertTrue(checkGroup("{\"type\": 3, \"data\": [{\"pulse\": 80, \"unit\": \"bpm\"}]}").isEmpty());
    }

    @Test
    public void stepsAndPresenceAreJudgedOnTheirHistory() {
        // The steps title reports 300 rather than the submitted 5000, so the figure in it does not
        // come from the group itself.
        assertOneAlarm(checkGroup("{\"type\": 5, \"data\": [{\"steps\": 5000}]}"), 4, "Activity alarm 300 steps");
        assertOneAlarm(checkGroup("{\"type\": 8, \"data\": [{\"location\": \"Hall\"}]}"), 4, "Presence Alarm 1 records");
    }

    @Test
    public void missingHistoryRaisesANoDataAlarm() {
        // Glucose with no history behind it raises a severity 4 alarm whose title names the
        // missing data rather than the submitted 5.5.
        assertOneAlarm(checkGroup("{\"type\": 7, \"data\": [{\"glucose\": 5.5}]}"), 4, "No Glucose data");
    }

    @Test
    public void surveyConditionAndTherapyLevelsRaiseAlerts() {
        // Score 40 meets the survey's own condition {koos} < 50, and its yellow severity arrives
        // as alarm severity 5.
        assertOneAlarm(checkGroup("""
                {"type": 10, "data": [{"id": "koos", "score": 40, "calculated": true,
                 "alertOptions": {"type": "care", "severity": "yellow", "condition": "{koos} < 50"}}]}"""),
                5, "Alert in survey koos");
        // The therapy score 25 is under both the red level 30 and the yellow level 60, giving
        // severity 4 and a title with the subtype and the score as a percentage with one decimal.
        assertOneAlarm(checkGroup("""
                {"type": 14, "subType": "knee", "data": [{"id": "th", "name": "Knee", "subType": "knee",
                 "score": 25, "calculated": true, "alertLevels": {"red": 30, "yellow": 60}}]}"""),
                4, "Therapy knee 25.0%");
    }

    @Test
    public void queuedMeasurementsArePostedOnceTheServerAnswers() throws Exception {
        // Builds the upload the way the service does: one 150 bpm pulse stamped now, converted to
        // the measurements model and serialized with the library's Gson.
        MeasurementsDataHelper data = new MeasurementsDataHelper();
        data.putPulse(new ProviderMeasurements<>(List.of(new Pulse(System.currentTimeMillis(), "bpm", 150))));
        data.putMeasurementsProviderPackage("com.example.provider");
        data.putPatientToken(PATIENT);
        String upload = CpmLibGsonFactory.createGsonForMeasurements().toJson(MeasurementsUtils.toMeasurements(Host.app(), data));
        // Port 1 on loopback, so the first send fails and the item has to stay queued.
        FCBPrefUtls.saveRepositoryHost(Host.app(), "127.0.0.1:1");
        // Adding to the queue requests the sender service; the test waits for that request and
        // then runs the service on the test thread.
        QueuesManager.add(Host.app(), upload, RepositoryQueueSender.QUEUE_NAME);
        Host.await(() -> shadowOf(Host.app()).peekNextStartedService() != null);
        Host.runStartedServices();
        assertFalse(QueuesManager.isEmpty(Host.app(), RepositoryQueueSender.QUEUE_NAME));

        // After the host is switched, startIfNeeded restarts the sender for the item that is still
        // queued, and the next run posts it.
        FCBPrefUtls.saveRepositoryHost(Host.app(), server.getHost());
        QueueSender.startIfNeeded(Host.app());
        Host.await(() -> shadowOf(Host.app()).peekNextStartedService() != null);
        Host.runStartedServices();
        assertTrue(QueuesManager.isEmpty(Host.app(), RepositoryQueueSender.QUEUE_NAME));
        // The newest server row and the newest alarm must both come from this upload, so the
        // resent pulse is also checked against the plan.
        List<JsonObject> rows = server.measurements();
        assertEquals(150, rows.get(rows.size() - 1).getAsJsonObject("data").get("pulse").getAsInt());
        assertEquals("Pulse alarm 150 bpm", alarms().get(alarms().size() - 1).title);
    }
}
