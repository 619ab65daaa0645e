package com.bratevik.carecontrol.ui;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bratevik.carecontrol.CareTestBase;
import com.bratevik.carecontrol.R;
import com.bratevik.carecontrol.io.model.AccountCredential;
import com.bratevik.carecontrol.providers.ServerDataProvider;
import com.bratevik.carecontrol.ui.fragments.PatientDataFragment;
import com.bratevik.carecontrol.utils.CcPrefUtil;
import com.bratevik.carecontrol.utils.CpmUtils;
import com.bratevik.libcommon.utils.DateTimeSerializer;
import com.bratevik.testing.Host;
import com.google.gson.Gson;
import com.google.gson.JsonArray;

import org.joda.time.DateTime;
import org.junit.Before;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The sample patient's care plan with recent measurements and two alerts on the server stand-in,
 * a signed-in carer, and the host's part for the patient screens: the app's bound services and the
 * main looper's clock.
 */
public abstract class PatientScreensTestBase extends CareTestBase {
    protected static final String PATIENT = "patient-token-1";
    protected static final int[] ALL_RIGHTS = {210, 211, 212, 213, 214, 215, 216, 217, 218, 219};

    /** Hours ago, as the app's date format writes it. */
    protected static String ago(int hours) {
        return DateTimeSerializer.getDateTimeFormatter().print(new DateTime().minusHours(hours));
    }

    /** The sample data, with readings of the last days and a red and a yellow alert of the first patient. */
    @Before
    public void seed() throws Exception {
        startServer(seed -> {
            seed.add("measurements", new Gson().fromJson("""
                    [{"type": 0, "id": 1, "patientToken": "%1$s", "date": "%2$s", "data": {"time": "%2$s", "weight": 70.5, "unit": "kg"}},
                     {"type": 3, "id": 2, "patientToken": "%1$s", "date": "%3$s", "data": {"time": "%3$s", "pulse": 72, "unit": "bpm"}},
                     {"type": 3, "id": 3, "patientToken": "%1$s", "date": "%2$s", "data": {"time": "%2$s", "pulse": 90, "unit": "bpm"}},
                     {"type": 4, "id": 4, "patientToken": "%1$s", "date": "%2$s", "data": {"time": "%2$s", "systolic": 120, "diastolic": 80, "unit": "mmHg"}},
                     {"type": 5, "id": 5, "patientToken": "%1$s", "date": "%4$s", "data": {"time": "%4$s", "steps": 500, "unit": "steps"}},
                     {"type": 5, "id": 6, "patientToken": "%1$s", "date": "%5$s", "data": {"time": "%5$s", "steps": 300, "unit": "steps"}},
                     {"type": 8, "id": 7, "patientToken": "%1$s", "date": "%2$s", "data": {"time": "%2$s", "location": "Hall"}},
                     {"type": 9, "id": 8, "patientToken": "%1$s", "date": "%2$s", "data": {"time": "%2$s", "object": "Keys", "location": "Hall"}},
                     {"type": 10, "id": 9, "patientToken": "%1$s", "date": "%2$s", "data": {"time": "%2$s", "id": "koos", "score": 64, "calculated": true, "fractionLength": 0}},
                     {"type": 10, "id": 10, "patientToken": "%1$s", "date": "%3$s", "data": {"time": "%3$s", "id": "koos", "score": 51, "calculated": true, "fractionLength": 0}}]
                    """.formatted(PATIENT, ago(1), ago(2), ago(72), ago(0)), JsonArray.class));
            seed.add("events", new Gson().fromJson("""
                    [{"id": 20, "token": "event-20", "patientToken": "%1$s", "severity": 4, "title": "Fall", "message": "{\\"dateTime\\": \\"%2$s\\"}"},
                     {"id": 21, "token": "event-21", "patientToken": "%1$s", "severity": 5, "title": "Low battery", "message": "{\\"dateTime\\": \\"%3$s\\"}"}]
                    """.formatted(PATIENT, ago(1), ago(2)), JsonArray.class));
        });
        CcPrefUtil.setServerHostChanged(false);
        CcPrefUtil.setLastActiveTime(System.currentTimeMillis());
        bindServices();
        // The CPM service reads the server data from this provider on its own thread
        Robolectric.setupContentProvider(ServerDataProvider.class, app.getString(R.string.server_data_authority));
    }

    /** Signs the carer in with the given access rights (AccessRight ids). */
    protected static void signedIn(int... rights) {
        StringBuilder access = new StringBuilder();
        for (int id : rights) access.append(access.length() > 0 ? "," : "").append("\"").append(id).append("\": {\"id\": ").append(id).append(", \"access\": true}");
        CcPrefUtil.saveCredentials(new Gson().fromJson("{\"token\": \"" + TOKEN + "\", \"name\": \"Anna\", \"access\": {" + access + "}}", AccountCredential.class));
    }

    /** Fetches the patient's care plan as the app does on a page change. */
    protected static void carePlanLoaded() throws Exception {
        CpmUtils.notifyCpmLoadCarePlan(Host.app(), PATIENT);
        Host.runStartedServices();
    }

    /** Runs the main looper, its clock included, until the condition holds; fails after 60 s (the machine is shared). */
    protected static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("condition not met in time", condition.getAsBoolean());
    }

    /** Opens the main screen and waits for the first patient's page. */
    protected static MainActivity openMain() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        await(() -> page(activity) != null && page(activity).getView() != null);
        return activity;
    }

    protected static PatientDataFragment page(FragmentActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof PatientDataFragment && f.isResumed() && PATIENT.equals(((PatientDataFragment) f).getPatient().token)) {
                return (PatientDataFragment) f;
            }
        }
        return null;
    }

    /** The vitals card showing text, or null. */
    protected static View card(FragmentActivity activity, String text) {
        ViewGroup panel = (ViewGroup) page(activity).getView().findViewById(R.id.panel);
        for (int i = 0; i < panel.getChildCount(); i++) {
            if (texts(panel.getChildAt(i)).contains(text)) return panel.getChildAt(i);
        }
        return null;
    }

    /** The main screen of a carer with every right, once the vitals card showing text is there. */
    protected static MainActivity mainWithCard(String text) throws Exception {
        signedIn(ALL_RIGHTS);
        carePlanLoaded();
        MainActivity main = openMain();
        await(() -> card(main, text) != null);
        return main;
    }

    /** The fragment the patient page shows under its tabs. */
    protected static Fragment tabContent(FragmentActivity activity) {
        return page(activity).getChildFragmentManager().findFragmentById(R.id.content_container);
    }

    /** Opens the page's tab at index and returns the view of its fragment, of type. */
    protected static View openTab(FragmentActivity activity, int index, Class<?> type) {
        ((ViewGroup) page(activity).getView().findViewById(R.id.tabs)).getChildAt(index).performClick();
        await(() -> type.isInstance(tabContent(activity)) && tabContent(activity).getView() != null);
        return tabContent(activity).getView();
    }

    /** The texts of the shown text views under view, in layout order. */
    protected static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView && view.isShown()) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }
}
