/*
 * Tests the main screen after the seed's carer logs in through LoginTest's helpers. Each openMain
 * builds a fresh MainActivity into main. The other helpers find pager pages by patient token, read
 * the service-request LED's drawable, and move the main looper's clock with elapse. requestService
 * sets a service request with a direct HTTPS PUT to the server, just as a patient's device would.
 * The tests cover the pager's content and refreshes, acknowledging a request, the lock, logout and
 * send-logs menu items, moving to a new host, account editing, and the lock and logout timeouts.
 */
package com.bratevik.carecontrol.ui;

import static com.bratevik.carecontrol.ui.LoginTest.alarmSent;
import static com.bratevik.carecontrol.ui.LoginTest.assertStarted;
import static com.bratevik.carecontrol.ui.LoginTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;

import com.bratevik.carecontrol.CareTestBase;
import com.bratevik.carecontrol.R;
import com.bratevik.carecontrol.ui.fragment.AcknowledgeServiceRequestDialogFragment;
import com.bratevik.carecontrol.ui.fragments.PatientDataFragment;
import com.bratevik.carecontrol.utils.CcPrefUtil;
import com.bratevik.stubs.server.ServerStandIn;
import com.bratevik.testing.Host;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileReader;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.function.Consumer;

import javax.net.ssl.HttpsURLConnection;

/** The main screen of the seed's carer: the patient pager, its menu and the session timeouts. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class MainScreenTest extends CareTestBase {

    /**
     * Set by openMain; each test calls openMain before using it.
     */
    private MainActivity main;

    /** The stand-in with the sample data as edit changes it, the carer logged in through the form, and the main screen. */
    private void openMain(Consumer<JsonObject> edit) throws Exception {
        // edit changes the seed JSON before the server starts; a no-op lambda keeps the seed as it
        // is.
        startServer(edit);
        bindServices();
        LoginTest.logIn();
        // Login only queues a MainActivity start intent. assertStarted consumes it, and the
        // activity itself is then built here.
        assertStarted(MainActivity.class);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static void elapse(long millis) {
        // idleFor advances the main looper's clock and runs every delayed task that falls within
        // that span, such as periodic refreshes and timeouts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private ViewPager pager() {
        return (ViewPager) main.findViewById(R.id.view_pager);
    }

    private View page(String patientToken) {
        // Searches the attached fragments for the PatientDataFragment of that patient. It returns
        // null while the pager has not yet created that page, so callers wait on it.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof PatientDataFragment && patientToken.equals(((PatientDataFragment) f).getPatient().token)) return f.getView();
        }
        return null;
    }

    private boolean ledShows(int drawable) {
        ImageButton led = (ImageButton) main.findViewById(R.id.service_request);
        // Matches the LED by the resource id its drawable was created from.
        return shadowOf(led.getDrawable()).getCreatedFromResId() == drawable;
    }

    /** Puts a service request on the server, as the patient's device does. */
    private void requestService(String patientToken) throws Exception {
        // The request uses the account token in the Authorization header and a JSON body with
        // needService set to true. Only a 200 reply counts as success.
        HttpsURLConnection c = (HttpsURLConnection) new URL("https://" + server.getHost()
                + "/care/api/patients/" + patientToken + "/service-request").openConnection();
        c.setRequestMethod("PUT");
        c.setDoOutput(true);
        c.setRequestProperty("Authorization", "Bratevik-account " + TOKEN);
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = c.getOutputStream()) {
            out.write("{\"needService\": true}".getBytes());
        }
        assertEquals(200, c.getResponseCode());
    }

    @Test
    public void pagerShowsOnePagePerPatientWithNameLocationAndAlertCounts() throws Exception {
        // A severity-4 event is added for the second patient. The second page then counts one red
        // alert and no yellow ones, and the first page counts no red alerts.
        openMain(seed -> {
            JsonObject red = new JsonObject();
            red.addProperty("patientToken", "patient-token-2");
            red.addProperty("severity", 4);
            red.addProperty("token", "event-1");
            seed.getAsJsonArray("events").add(red);
        });
        // The seed has two patients. The first page's view exists once its fragment is attached.
        Host.await(() -> pager().getAdapter().getCount() == 2 && page("patient-token-1") != null);
        View first = page("patient-token-1");
        assertEquals("Ola Nordmann", text(first, R.id.title));
        assertEquals("Oslo", text(first, R.id.location));
        assertEquals("0", text(first, R.id.red_alerts));

        // The second page's fragment may only be created after the switch, so it is waited for.
        pager().setCurrentItem(1);
        Host.await(() -> page("patient-token-2") != null);
        View second = page("patient-token-2");
        assertEquals("Kari Hansen", text(second, R.id.title));
        assertEquals("Bergen", text(second, R.id.location));
        assertEquals("1", text(second, R.id.red_alerts));
        assertEquals("0", text(second, R.id.yellow_alerts));
    }

    @Test
    public void pagerRefreshesOnItsPeriodAndOnPageChange() throws Exception {
        openMain(seed -> { });
        Host.await(() -> pager().getAdapter().getCount() == 2);
        // No patient has a service request yet, so the LED starts gray.
        assertTrue(ledShows(R.drawable.bg_led_gray));

        requestService("patient-token-1");
        // Advancing by one status-update period (the default, in seconds, times 1000) lets the
        // periodic refresh pick up the new request and turn the LED blue.
        elapse(app.getResources().getInteger(R.integer.pref_patient_status_update_period_default) * 1000L);
        Host.await(() -> ledShows(R.drawable.bg_led_blue));

        while (shadowOf(app).getNextStartedService() != null) ;
        // The loop above empties the started-service queue, so the search below sees only services
        // started after the page change. The LED follows the current page, and the second patient
        // has no request.
        pager().setCurrentItem(1);
        assertTrue(ledShows(R.drawable.bg_led_gray));
        // After the load-patient-data timeout, UpdateCarePlanService must start for the second
        // patient. The do-while skips any other services queued before it.
        elapse(app.getResources().getInteger(R.integer.pref_load_patient_data_timeout_default) * 1000L);
        Intent carePlan;
        do {
            carePlan = shadowOf(app).getNextStartedService();
        } while (!"com.bratevik.cpmapiservice.services.UpdateCarePlanService".equals(carePlan.getComponent().getClassName()));
        assertEquals("patient-token-2", carePlan.getStringExtra("extra_patient_token"));
    }

    @Test
    public void serviceRequestLedAcknowledgesTheRequestOnTheServer() throws Exception {
        // The first patient starts with a service request, so the LED is blue from the start.
        // Clicking it opens the acknowledge dialog, and its positive button clears the request on
        // the server and turns the LED gray.
        openMain(seed -> seed.getAsJsonArray("patients").get(0).getAsJsonObject().addProperty("serviceRequest", true));
        Host.await(() -> ledShows(R.drawable.bg_led_blue));
        main.findViewById(R.id.service_request).performClick();
        Host.await(() -> main.getSupportFragmentManager().findFragmentByTag(AcknowledgeServiceRequestDialogFragment.class.getSimpleName()) != null);
        DialogFragment confirm = (DialogFragment) main.getSupportFragmentManager()
                .findFragmentByTag(AcknowledgeServiceRequestDialogFragment.class.getSimpleName());
        ((AlertDialog) confirm.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.await(() -> ledShows(R.drawable.bg_led_gray));
        assertFalse(server.patient("patient-token-1").get("serviceRequest").getAsBoolean());
    }

    @Test
    public void lockOpensTheScreensaverWhichRestartsTheTimeoutsOnReturn() throws Exception {
        openMain(seed -> { });
        shadowOf(main).clickMenuItem(R.id.item_lock);
        assertStarted(ScreensaverActivity.class);

        // The last active time is reset to 0 so that the screensaver's first-child click can be
        // seen setting it back to now while finishing.
        CcPrefUtil.setLastActiveTime(0);
        Activity screensaver = Robolectric.buildActivity(ScreensaverActivity.class).setup().get();
        long before = System.currentTimeMillis();
        ((ViewGroup) screensaver.findViewById(android.R.id.content)).getChildAt(0).performClick();
        assertTrue(screensaver.isFinishing());
        assertTrue(CcPrefUtil.getLastActiveTime() >= before);
    }

    @Test
    public void logoutSendsTheAlarmClearsTheCredentialsAndReturnsToLogin() throws Exception {
        openMain(seed -> { });
        // The logout alarm goes out at once, but clearing the credentials and finishing come
        // later, so 500 ms are elapsed before those checks.
        shadowOf(main).clickMenuItem(R.id.item_logout);
        assertTrue(alarmSent("Logout from CareControl"));
        elapse(500);
        assertNull(CcPrefUtil.getCredentials());
        assertTrue(main.isFinishing());
        assertStarted(LoginActivity.class);
    }

    @Test
    public void loginDataOfANewHostSendBackToTheFormWhoseLoginGoesToThatHost() throws Exception {
        openMain(seed -> { });
        // A second server is started from the unedited seed file, with its own host. Sending that
        // host in ACTION_NEW_TOKEN makes the main screen show the relogin toast, finish and start
        // the login form.
        server.stop();
        server = ServerStandIn.start(0, new FileReader("stubs/server-seed.json"));
        deliver(new Intent("com.bratevik.arms.ACTION_NEW_TOKEN").putExtra("SERVER_HOST", server.getHost()));
        idle();
        assertEquals("Configuration is changed. Please, login again", ShadowToast.getTextOfLatestToast());
        assertTrue(main.isFinishing());
        Intent relogin = started();
        assertEquals(LoginActivity.class.getName(), relogin.getComponent().getClassName());
        LoginTest.submit(LoginTest.loginForm(relogin), "carer", "secret");  // the main screen's service lives on
        assertStarted(MainActivity.class);
    }

    @Test
    public void sendLogsUploadsTheLogs() throws Exception {
        openMain(seed -> { });
        shadowOf(main).clickMenuItem(R.id.item_send_logs);
        // Sending logs must make the server receive exactly one upload.
        Host.await(() -> server.logs().size() == 1);
    }

    @Test
    public void editAccountSavesFieldsAndAvatarOnTheServer() throws Exception {
        openMain(seed -> { });
        shadowOf(main).clickMenuItem(R.id.item_edit_account);
        Intent edit = started();
        assertEquals(AccountInfoActivity.class.getName(), edit.getComponent().getClassName());

        AccountInfoActivity account = Robolectric.buildActivity(AccountInfoActivity.class, edit).setup().get();
        Host.await(() -> account.findViewById(R.id.layout_content).getVisibility() == View.VISIBLE);
        // The department comes from the seed and is changed before saving.
        assertEquals("Home care", text(account.findViewById(R.id.layout_main), R.id.etext_department));
        ((EditText) account.findViewById(R.id.etext_department)).setText("Night care");
        File picture = new File(app.getCacheDir(), "picked.png");
        // A PNG from the app's own resources is copied into the cache and returned as the picked
        // image.
        Files.copy(new File("src/main/res/drawable-xhdpi/ic_default_avatar.png").toPath(), picture.toPath(), StandardCopyOption.REPLACE_EXISTING);
        account.findViewById(R.id.btn_choose_avatar).performClick();
        // The avatar button starts an ACTION_PICK for a result, and receiveResult answers it with
        // the copied file's URI.
        Intent pick = shadowOf(account).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(account).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        account.findViewById(R.id.btn_save).performClick();
        // The activity finishes once the save is done. Only then are the department and avatar
        // checked on the server.
        Host.await(account::isFinishing);
        JsonObject info = server.account("carer").getAsJsonObject("info");
        assertEquals("Night care", info.get("department").getAsString());
        assertTrue(info.has("avatar"));

        // Reopening with the same intent shows the saved avatar, which is then deleted.
        AccountInfoActivity again = Robolectric.buildActivity(AccountInfoActivity.class, edit).setup().get();
        Host.await(() -> again.findViewById(R.id.layout_content).getVisibility() == View.VISIBLE);
        again.findViewById(R.id.btn_delete_avatar).performClick();
        // a pin period beyond the int range keeps the default instead of failing the save
        ((EditText) again.findViewById(R.id.etext_pin_period)).setText("99999999999");
        again.findViewById(R.id.btn_save).performClick();
        Host.await(again::isFinishing);
        assertFalse(server.account("carer").getAsJsonObject("info").has("avatar"));
    }

    @Test
    public void lockAndLogoutTimeoutsActAsTheirSettingsSay() throws Exception {
        openMain(seed -> { });
        // main is finished so that each following MainActivity is built fresh from the saved
        // times.
        main.finish();
        int lock = CcPrefUtil.getLockScreenTimeout(app), logout = CcPrefUtil.getLogoutTimeout(app);
        // lock must be below logout, so the first offset passes only the lock timeout.
        assertTrue(0 < lock && lock < logout);

        // lock + 1 seconds ago is past the lock timeout but short of logout. Only the screensaver
        // starts, and main is not finished.
        CcPrefUtil.setLastActiveTime(System.currentTimeMillis() - (lock + 1) * 1000L);
        Activity locked = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertStarted(ScreensaverActivity.class);
        assertFalse(locked.isFinishing());

        // logout + 1 seconds ago passes both timeouts. After 500 ms, main finishes, the
        // credentials are cleared and the login form is started.
        CcPrefUtil.setLastActiveTime(System.currentTimeMillis() - (logout + 1) * 1000L);
        Activity loggedOut = Robolectric.buildActivity(MainActivity.class).setup().get();
        elapse(500);
        assertTrue(loggedOut.isFinishing());
        assertNull(CcPrefUtil.getCredentials());
        assertStarted(LoginActivity.class);

        LoginTest.logIn();
        // With both timeouts at 0, even a last active time of 0 must neither lock nor log out, so
        // 0 turns both checks off.
        CcPrefUtil.saveLockScreenTimeout(0);
        CcPrefUtil.saveLogoutTimeout(0);
        CcPrefUtil.setLastActiveTime(0);
        while (shadowOf(app).getNextStartedActivity() != null) ;
        // The loop above drops queued starts, so the final null check sees only starts caused by
        // this activity.
        Activity never = Robolectric.buildActivity(MainActivity.class).setup().get();
        elapse(500);
        assertFalse(never.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
