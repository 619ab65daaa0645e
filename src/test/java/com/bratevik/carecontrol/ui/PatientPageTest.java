package com.bratevik.carecontrol.ui;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;

import com.bratevik.carecontrol.R;
import com.bratevik.carecontrol.ui.fragment.AlertsFragment;
import com.bratevik.carecontrol.ui.fragments.ManyIntentsChooser;
import com.bratevik.carecontrol.ui.fragments.ReportsFragment;
import com.bratevik.testing.Host;
import com.codetroopers.betterpickers.datepicker.DatePicker;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 5, 6 and 7: the alerts and reports tabs of a patient page, and the phone call. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class PatientPageTest extends PatientScreensTestBase {

    @Test
    public void acknowledgingAnAlertDeletesItAndTheListAndCountersFollow() throws Exception {
        signedIn(ALL_RIGHTS);
        MainActivity main = openMain();
        View pageView = page(main).getView();
        // The seed holds one alert listed as red and one as yellow, so each page counter starts at
        // 1.
        assertEquals("1", text(pageView, R.id.red_alerts));
        View alerts = openTab(main, 1, AlertsFragment.class);
        await(() -> texts(alerts).contains("Fall"));
        ((RadioButton) alerts.findViewById(R.id.radio_yellow)).performClick();
        await(() -> texts(alerts).contains("Low battery"));
        ((RadioButton) alerts.findViewById(R.id.radio_red)).performClick();
        await(() -> texts(alerts).contains("Fall"));

        ListView list = (ListView) alerts.findViewById(android.R.id.list);
        list.performItemClick(list.getChildAt(0), 0, 0);
        // Acknowledging goes through a confirmation dialog, which may appear only after the looper
        // runs, so it is awaited before its positive button is pressed.
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Both the tab's empty text and the page counter must update, since the counter sits on
        // the page outside the tab's fragment.
        await(() -> texts(alerts).contains("No red alerts") && "0".equals(text(pageView, R.id.red_alerts)));
        assertEquals(List.of("event-21"), server.events().stream().map(e -> e.get("token").getAsString()).toList());
        assertEquals("1", text(pageView, R.id.yellow_alerts));
    }

    @Test
    public void tabsFollowThePermissions() {
        // Without the alerts right the tab strip drops Alerts, so Reports moves to index 1, which
        // openTab below confirms.
        signedIn(210, 214, 217);  // no alerts
        MainActivity main = openMain();
        ViewGroup tabs = (ViewGroup) page(main).getView().findViewById(R.id.tabs);
        assertEquals(List.of("Vitals", "Reports"), texts(tabs));
        assertEquals(View.GONE, page(main).getView().findViewById(R.id.red_alerts).getVisibility());
        openTab(main, 1, ReportsFragment.class);
    }

    /**
     * The picker takes months from zero, so month 10 passed here comes back as 11 in the date
     * texts checked by the caller.
     */
    private static void pickDate(MainActivity main, View card, int year, int month, int day) {
        card.performClick();  // the picker opens in the page's fragment manager
        // The picker is told apart from the tab content in the same child manager by being a
        // dialog fragment with a view.
        await(() -> page(main).getChildFragmentManager().getFragments().stream().anyMatch(f -> f instanceof DialogFragment && f.getView() != null));
        DialogFragment picker = (DialogFragment) page(main).getChildFragmentManager().getFragments().stream()
                .filter(f -> f instanceof DialogFragment && f.getView() != null).findFirst().get();
        ((DatePicker) picker.getView().findViewById(com.codetroopers.betterpickers.R.id.date_picker)).setDate(year, month, day);
        picker.getView().findViewById(com.codetroopers.betterpickers.R.id.done_button).performClick();
        // Waiting until the picker is removed keeps the next pickDate from finding this old
        // picker.
        Host.await(() -> !picker.isAdded());
    }

    @Test
    public void reportRequestReachesTheServerWithTheChosenRangeAndTypes() throws Exception {
        signedIn(ALL_RIGHTS);
        carePlanLoaded();
        MainActivity main = openMain();
        View reports = openTab(main, 2, ReportsFragment.class);
        pickDate(main, reports.findViewById(R.id.date_from_card), 2026, 10, 1);
        pickDate(main, reports.findViewById(R.id.date_to_card), 2026, 10, 15);
        assertEquals("11/01/2026", text(reports, R.id.date_from));
        assertEquals("11/15/2026", text(reports, R.id.date_to));
        ViewGroup types = (ViewGroup) reports.findViewById(R.id.measurements_container);
        // The type cards follow the care plan loaded above and end with an All entry.
        assertEquals(List.of("Weight", "Pulse", "Blood Pressure", "Activity", "Presence", "Safety", "KOOS Survey", "All"), texts(types));
        types.getChildAt(0).performClick();  // no weight

        ((EditText) reports.findViewById(R.id.password)).setText("secret");
        ((EditText) reports.findViewById(R.id.confirm_password)).setText("other");
        // With mismatched passwords the error is set on the confirm field, and the request must
        // not reach the server, since reports().get(0) below is expected to be the matching
        // attempt.
        reports.findViewById(R.id.send_request_card).performClick();
        assertEquals("Passwords are not the same", ((EditText) reports.findViewById(R.id.confirm_password)).getError().toString());

        ((EditText) reports.findViewById(R.id.confirm_password)).setText("secret");
        reports.findViewById(R.id.send_request_card).performClick();
        // Success is reported only as a toast, so its text marks when the request has completed.
        await(() -> "Report requested successfully. Check your e-mail.".equals(ShadowToast.getTextOfLatestToast()));
        JsonObject sent = server.reports().get(0);
        assertEquals(PATIENT, sent.get("patientToken").getAsString());
        assertEquals("secret", sent.get("password").getAsString());
        // Without the Weight card the list lacks type 0, the weight readings' type in the seed.
        assertEquals("[3,4,5,8,9,10]", sent.get("type").toString());
        // Only the date prefix is compared, leaving the time and zone part of the sent value open.
        assertTrue(sent.get("dateFrom").getAsString().startsWith("2026-11-01"));
        assertTrue(sent.get("dateTo").getAsString().startsWith("2026-11-15"));
    }

    /** The host's part: an installed dialer app. */
    private static void installDialer(String pkg) {
        // The activity is registered under the given package, so a resolved dial intent names that
        // package.
        ComponentName dial = new ComponentName(pkg, pkg + ".Dial");
        shadowOf(Host.app().getPackageManager()).addActivityIfNotPresent(dial);
        // Each dialer gets a DIAL filter for tel URIs in the default category plus a launcher
        // filter.
        IntentFilter filter = new IntentFilter(Intent.ACTION_DIAL);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("tel");
        shadowOf(Host.app().getPackageManager()).addIntentFilterForActivity(dial, filter);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(Host.app().getPackageManager()).addIntentFilterForActivity(dial, launcher);
    }

    @Test
    public void voiceButtonDialsThePatientWithTheChosenDialerAndTheLongPressOffersTheDialers() {
        // Two dialers are installed before the main screen opens, so the voice button offers a
        // choice.
        installDialer("com.example.dialer");
        installDialer("com.example.phone");
        signedIn(ALL_RIGHTS);
        MainActivity main = openMain();
        View voice = main.findViewById(R.id.btn_chat_audio);
        voice.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView apps = (ListView) shadowOf(dialog).getView();
        assertEquals(3, apps.getAdapter().getCount());  // "Call to SNA" and the two dialers
        // Position 1 is the first dialer after the built-in call entry.
        apps.performItemClick(null, 1, 1);
        Intent dial = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel", dial.getData().getScheme());
        assertEquals("+4791111111", dial.getData().getSchemeSpecificPart());
        assertNull(dial.getData().getAuthority());
        // Only the prefix is checked, so either installed dialer at position 1 passes.
        assertTrue(dial.getPackage().startsWith("com.example."));

        // A long press opens the ManyIntentsChooser fragment rather than the list dialog.
        voice.performLongClick();
        Host.await(() -> main.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof ManyIntentsChooser));
    }
}
