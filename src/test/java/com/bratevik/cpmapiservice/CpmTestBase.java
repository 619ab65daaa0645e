package com.bratevik.cpmapiservice;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.bratevik.carecontrol.CareTestBase;
import com.bratevik.carecontrol.FCBPrefUtls;
import com.bratevik.carecontrol.utils.CcPrefUtil;
import com.bratevik.cpm.lib.MeasurementsDataHelper;
import com.bratevik.cpm.lib.json.CarePlanGsonFactory;
import com.bratevik.cpm.lib.model.careplan.Project;
import com.bratevik.cpmapiservice.activities.SensorProviderChooserActivity;
import com.bratevik.cpmapiservice.io.model.Measurements;
import com.bratevik.cpmapiservice.io.model.json.MeasurementGsonFactory;
import com.bratevik.cpmapiservice.thresholds.ThresholdChecker;
import com.bratevik.cpmapiservice.utils.CarePlanPrefUtils;
import com.bratevik.libcommon.utils.DateTimeSerializer;
import com.bratevik.libsna.alarm.SnaAlarm;
import com.bratevik.libsna.alarm.SnaAlarmManager;
import com.bratevik.reliablequeue.QueuesManager;
import com.bratevik.stubs.server.ServerStandIn;
import com.bratevik.testing.Host;
import com.google.gson.reflect.TypeToken;

import org.joda.time.DateTime;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Starts the server stand-in with the CPM seed and signs the app in to it, as the carer of the seed. */
public abstract class CpmTestBase extends CareTestBase {
    /**
     * The token of the seed's only patient; the plan and every seeded measurement are keyed by it.
     */
    protected static final String PATIENT = "patient-token-1";
    /** One project: pulse bounds, steps, presence and glucose history checks, a KOOS survey and a knee therapy. */
    protected static final String PLAN = """
            [{"id": 7, "rxNumber": "RX-7", "sensors": [{"mac": "00:11:22:33:44:55", "model": "Pulse-1"}],
              "genericPlan": {
                "care": {"items": [
                  {"typeCode": 3, "thresholdCheck": {"type": "absolute-value",
                      "alarmValues": [{"type": "pulse", "low": 40, "high": 140}],
                      "alertValues": [{"type": "pulse", "low": 50, "high": 120}]}},
                  {"typeCode": 5, "thresholdCheck": {"type": "absolute-value",
                      "alarmValues": [{"type": "steps", "low": 1000}], "alertValues": []},
                   "thresholdDepth": {"type": "period-days", "value": 1}},
                  {"typeCode": 8, "thresholdCheck": {"type": "absolute-value",
                      "alarmValues": [{"type": "count", "low": 3}], "alertValues": []},
                   "thresholdDepth": {"type": "period-hours", "value": 6}},
                  {"typeCode": 7, "thresholdCheck": {"type": "change-value", "alarmValues": [], "alertValues": []},
                   "thresholdDepth": {"type": "period-days", "value": 3}}]},
                "survey": {"items": [{"typeCode": 10, "fileId": "survey-1"}]},
                "therapy": {"items": [{"typeCode": 14, "subType": "knee", "fileId": "therapy-1"}]}}}]""";

    @Before
    public void startServer() throws Exception {
        // One hour before now, written in the app's own date format, so the two recent readings
        // fall inside the 1-day steps window and the 6-hour count window.
        String recent = DateTimeSerializer.getDateTimeFormatter().print(new DateTime().minusHours(1));
        // In the format string, the bare %s take the arguments in order (PATIENT, then PLAN), %1$s
        // repeats PATIENT, %3$s is the recent time and %4$s is TOKEN. The doubled backslashes
        // leave \" in the JSON, so the file text is {"id": "koos"}. The eight measurement entries
        // are what SensorProviderChooserTest skips when it looks for new posts.
        server = ServerStandIn.start(0, new StringReader("""
                {"accounts": [{"login": "carer", "token": "%4$s"}],
                 "patients": [{"token": "%s", "projects": %s}],
                 "files": {"survey-1": {"text": "{\\"id\\": \\"koos\\"}"}},
                 "measurements": [
                   {"type": 3, "id": 1, "patientToken": "%1$s", "date": "2024-05-01T10:00:00+00:00", "data": {"pulse": 72, "unit": "bpm"}},
                   {"type": 4, "id": 2, "patientToken": "%1$s", "date": "2024-05-01T11:00:00+00:00", "data": {"systolic": 120, "diastolic": 80}},
                   {"type": 0, "id": 3, "patientToken": "%1$s", "date": "2024-05-01T12:00:00+00:00", "data": {"weight": 70.5}},
                   {"type": 3, "id": 4, "patientToken": "%1$s", "date": "2024-05-03T10:00:00+00:00", "data": {"pulse": 90, "unit": "bpm"}},
                   {"type": 5, "id": 5, "patientToken": "%1$s", "date": "2024-05-01T09:00:00+00:00", "data": {"steps": 1200}},
                   {"type": 5, "id": 6, "patientToken": "%1$s", "date": "2024-05-02T09:00:00+00:00", "data": {"steps": 800}},
                   {"type": 5, "id": 7, "patientToken": "%1$s", "date": "%3$s", "data": {"steps": 300}},
                   {"type": 8, "id": 8, "patientToken": "%1$s", "date": "%3$s", "data": {"location": "Hall"}}]}
                """.formatted(PATIENT, PLAN, recent, TOKEN)));
        CcPrefUtil.saveServerHost(Host.app(), server.getHost());
        FCBPrefUtls.saveRepositoryHost(Host.app(), server.getHost());
        loggedIn();
        // This map is a static field, so it is cleared here to keep values from an earlier test
        // out of this one.
        QueuesManager.sMaxValues.clear();
    }

    protected static void savePlan(String patientToken) {
        savePlan(patientToken, PLAN);
    }

    /**
     * Starts the chooser as the care app's readings grid does: the category, the account, the
     * patient, and for a survey or therapy card the plan's file and subtype (else null).
     */
    protected static SensorProviderChooserActivity startChooser(String category, String file, String subType, String... more) {
        // The explicit component starts the chooser itself, while the category tells it which kind
        // of measurement to find a provider for.
        Intent intent = new Intent(Intent.ACTION_PICK).addCategory(category)
                .setComponent(new ComponentName(Host.app(), SensorProviderChooserActivity.class));
        for (String other : more) intent.addCategory(other);
        intent.putExtra("com.bratevik.libcommon.KEY_SUBTYPE", subType);
        intent.putExtra("com.bratevik.libcommon.KEY_FILE", file);
        // These extras use literal key strings, so they must match the strings the chooser reads.
        intent.putExtra("com.bratevik.libcommon.KEY_HOST", CcPrefUtil.getServerHost());
        intent.putExtra("com.bratevik.libcommon.KEY_ACCOUNT_TOKEN", CcPrefUtil.getCredentials().token);
        // The patient and auth tokens travel in MeasurementsDataHelper's bundle format.
        MeasurementsDataHelper helper = new MeasurementsDataHelper();
        helper.putPatientToken(PATIENT);
        helper.putAuthToken(CcPrefUtil.getCredentials().token);
        intent.putExtras(helper.getBundle());
        // setup() drives create, start and resume, so whatever the chooser starts in them is
        // already recorded when this returns.
        return Robolectric.buildActivity(SensorProviderChooserActivity.class, intent).setup().get();
    }

    /** Runs the threshold checks on an upload written as JSON and returns the alarms they raised. */
    protected static List<SnaAlarm> check(String measurementsJson) {
        // Broadcasts build up over a test, so only alarms added after this count are returned; for
        // example, 1 before and 2 after returns just the second.
        int before = alarms().size();
        ThresholdChecker.checkThresholds(Host.app(), MeasurementGsonFactory.createGson().fromJson(measurementsJson, Measurements.class));
        List<SnaAlarm> all = alarms();
        return all.subList(before, all.size());
    }

    /** The SNA alarms the app has broadcast so far. */
    protected static List<SnaAlarm> alarms() {
        List<SnaAlarm> alarms = new ArrayList<>();
        // Robolectric keeps every broadcast sent so far, and only the SNA alarm action is decoded.
        for (Intent intent : shadowOf(Host.app()).getBroadcastIntents()) {
            if ("com.bratevik.libsna.ACTION_SNA_ALARM".equals(intent.getAction())) {
                alarms.add(SnaAlarm.fromJson(intent.getStringExtra(SnaAlarmManager.EXTRA_ALARM_JSON)));
            }
        }
        return alarms;
    }

    protected static void savePlan(String patientToken, String planJson) {
        CarePlanPrefUtils.saveCarePlan(patientToken, CarePlanGsonFactory.createGson().fromJson(planJson, new TypeToken<List<Project>>() {}.getType()));
    }

    /** The host's part: the provider activity that the system resolves for the chooser's request. */
    protected static <T extends Activity> ActivityController<T> startProvider(SensorProviderChooserActivity chooser, Class<T> type) {
        // peek leaves the request queued, so returnResult can still take it later.
        Intent asked = shadowOf(chooser).peekNextStartedActivityForResult().intent;
        // Resolution runs against the manifest's intent filters, and the assertion confirms it
        // picks the expected provider class.
        ResolveInfo info = Host.app().getPackageManager().resolveActivity(asked, PackageManager.MATCH_DEFAULT_ONLY);
        assertEquals(type.getName(), info.activityInfo.name);
        // The controller is returned without setup, so the caller drives the provider's lifecycle.
        return Robolectric.buildActivity(type, new Intent(asked).setClassName(info.activityInfo.packageName, info.activityInfo.name));
    }

    /** The host's part: hands the finished provider's result to the chooser's request (Robolectric also lists other starts, with no request code). */
    protected static void returnResult(SensorProviderChooserActivity chooser, Activity provider) {
        ShadowActivity.IntentForResult request;
        // Requests are taken in order, and any with a negative request code is skipped.
        do {
            request = shadowOf(chooser).getNextStartedActivityForResult();
        } while (request.requestCode < 0);
        // The provider's own result code and intent are handed to the chooser's onActivityResult.
        shadowOf(chooser).receiveResult(request.intent, shadowOf(provider).getResultCode(), shadowOf(provider).getResultIntent());
    }
}
