/*
 * Drives the login flow: the launcher's redirect, the login form with its default-user button, the
 * PIN and password-recovery dialogs, account activation and the hidden settings login. Most tests
 * call startServer (some edit the seed JSON first) and bindServices before building the form. They
 * then use Host.await for results that arrive asynchronously. The static helpers are
 * package-visible, and MainScreenTest reuses them, including logIn for the seed's carer. started()
 * takes intents off Robolectric's started-activity queue, so each assertion consumes one start, in
 * order.
 */
package com.bratevik.carecontrol.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.preference.EditTextPreference;
import android.preference.PreferenceFragment;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;

import com.bratevik.carecontrol.CareTestBase;
import com.bratevik.carecontrol.R;
import com.bratevik.carecontrol.ui.fragment.PasswordRecoveryFragment;
import com.bratevik.carecontrol.ui.fragment.PinDialogFragment;
import com.bratevik.carecontrol.utils.CcPrefUtil;
import com.bratevik.libcommon.utils.BaseRMSUtil;
import com.bratevik.libsna.alarm.SnaAlarmManager;
import com.bratevik.testing.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowToast;

/** From the launcher through the login form, its dialogs and the settings, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class LoginTest extends CareTestBase {

    /** The activity the app started last (and takes it off the list), once there is one. */
    static Intent started() {
        // Waits until some start is queued. peek leaves it in place and getNext then removes it,
        // so the following call sees the next start.
        Host.await(() -> shadowOf(Host.app()).peekNextStartedActivity() != null);
        return shadowOf(Host.app()).getNextStartedActivity();
    }

    /**
     * Compares class names taken from the consumed intent's component.
     */
    static void assertStarted(Class<? extends Activity> type) {
        assertEquals(type.getName(), started().getComponent().getClassName());
    }

    static LoginActivity loginForm(Intent intent) {
        // setup() takes the activity through create, start and resume. A null intent means a plain
        // launch, while a relogin intent from another screen can be passed in.
        return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
    }

    /**
     * Only fills both fields and clicks login; it does not wait for the outcome.
     */
    static void submit(Activity form, String user, String password) {
        ((EditText) form.findViewById(R.id.username)).setText(user);
        ((EditText) form.findViewById(R.id.password)).setText(password);
        form.findViewById(R.id.btn_login).performClick();
    }

    /** The dialog of the dialog fragment that the activity shows under the class's simple name. */
    static Dialog dialog(LoginActivity form, Class<? extends DialogFragment> type) {
        // The fragment is looked up by the tag of its class's simple name. It is waited for
        // because it is added after the click, and only then is its Dialog read.
        Host.await(() -> form.getSupportFragmentManager().findFragmentByTag(type.getSimpleName()) != null);
        return ((DialogFragment) form.getSupportFragmentManager().findFragmentByTag(type.getSimpleName())).getDialog();
    }

    /** Logs the seed's carer in through the form, as the README's sample login does. */
    public static void logIn() {
        // Credentials are only saved after a successful login, so waiting for them marks the login
        // as done.
        submit(loginForm(null), "carer", "secret");
        Host.await(() -> CcPrefUtil.getCredentials() != null);
    }

    /**
     * Scans every broadcast sent so far, not just the latest, for an SNA alarm whose JSON extra
     * contains the title as a substring.
     */
    static boolean alarmSent(String title) {
        return shadowOf(Host.app()).getBroadcastIntents().stream().anyMatch(intent -> "com.bratevik.libsna.ACTION_SNA_ALARM".equals(intent.getAction())
                && intent.getStringExtra(SnaAlarmManager.EXTRA_ALARM_JSON).contains(title));
    }

    @Test
    public void launcherWithoutCredentialsGoesToLogin() {
        // Only create() is run. With no saved credentials, MainActivity finishes during creation
        // and starts the login form.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).create().get();
        assertTrue(main.isFinishing());
        assertStarted(LoginActivity.class);
    }

    @Test
    public void rightPasswordStoresCredentialsAndOpensMain() throws Exception {
        startServer();
        bindServices();
        LoginActivity form = loginForm(null);
        // No default user is saved, so the default-login button is hidden.
        assertEquals(View.GONE, form.findViewById(R.id.btn_login_default).getVisibility());
        submit(form, "carer", "secret");
        assertStarted(MainActivity.class);
        assertEquals(TOKEN, CcPrefUtil.getCredentials().token);
        assertEquals("carer", CcPrefUtil.getCredentials().userName);
        // The credentials were typed, so the default-user flag stays false.
        assertFalse(CcPrefUtil.getDefaultUserFlag());
        assertTrue(form.isFinishing());
        // A successful login also broadcasts an SNA alarm that names the login.
        assertTrue(alarmSent("Login to CareControl"));
    }

    @Test
    public void wrongPasswordShowsTheServersMessageAndKeepsTheForm() throws Exception {
        startServer();
        bindServices();
        LoginActivity form = loginForm(null);
        submit(form, "carer", "wrong");
        // The toast text comes from the server's error reply, which arrives asynchronously.
        Host.await(() -> "Wrong login or password".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(CcPrefUtil.getCredentials());
        assertFalse(form.isFinishing());
        // A failed login leaves the button enabled so the user can try again.
        assertTrue(form.findViewById(R.id.btn_login).isEnabled());
    }

    @Test
    public void emptyFieldsAreRefusedBeforeAnyRequest() throws Exception {
        startServer();
        bindServices();
        LoginActivity form = loginForm(null);
        submit(form, "", "secret");
        // The empty user name is caught on the form: the field gets its error and no request is
        // made.
        assertEquals(app.getString(R.string.err_login_empty_user), ((EditText) form.findViewById(R.id.username)).getError());
        submit(form, "carer", "");
        // The second submit clears the earlier username error and sets the password error instead.
        assertNull(((EditText) form.findViewById(R.id.username)).getError());
        assertEquals(app.getString(R.string.err_login_empty_pass), ((EditText) form.findViewById(R.id.password)).getError());
        assertTrue(form.findViewById(R.id.btn_login).isEnabled());
        // No activity was started, so neither submit got through.
        assertNull(shadowOf(app).peekNextStartedActivity());
    }

    @Test
    public void defaultUserIsOfferedWhenSetAndLogsIn() throws Exception {
        startServer();
        bindServices();
        CcPrefUtil.saveDefaultUsername(app, "carer");
        CcPrefUtil.saveDefaultPassword(app, "secret");
        LoginActivity form = loginForm(null);
        View defaultUser = form.findViewById(R.id.btn_login_default);
        assertEquals(View.VISIBLE, defaultUser.getVisibility());
        defaultUser.performClick();
        assertStarted(MainActivity.class);
        assertTrue(CcPrefUtil.getDefaultUserFlag());
    }

    @Test
    public void defaultUserIsLoggedInAgainAfterThePin() throws Exception {
        // The seed's first account is marked not activated, which makes even the default-user
        // login ask for a PIN. The default-user flag must still be set once the PIN is accepted.
        startServer(seed -> seed.getAsJsonArray("accounts").get(0).getAsJsonObject().addProperty("isActivated", false));
        bindServices();
        CcPrefUtil.saveDefaultUsername(app, "carer");
        CcPrefUtil.saveDefaultPassword(app, "secret");
        LoginActivity form = loginForm(null);
        form.findViewById(R.id.btn_login_default).performClick();
        // 1234 is accepted in these tests, while 9999 in the wrong-PIN test below is refused.
        Dialog pin = dialog(form, PinDialogFragment.class);
        ((EditText) pin.findViewById(R.id.etext_pin)).setText("1234");
        pin.findViewById(R.id.btn_ok).performClick();
        assertStarted(MainActivity.class);
        assertTrue(CcPrefUtil.getDefaultUserFlag());
    }

    @Test
    public void withoutServerHostTheFormAsksForLoginDataAndWaitsForIt() throws Exception {
        startServer();
        bindServices();
        String host = server.getHost();
        // The host is set to the resource default and marked as unchanged. The form treats this as
        // no host: it broadcasts ACTION_REQUEST_LOGIN_DATA when built and refuses a submit with
        // msg_server_not_set.
        CcPrefUtil.saveServerHost(app, app.getString(R.string.pref_server_default));
        CcPrefUtil.setServerHostChanged(false);
        LoginActivity form = loginForm(null);
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(intent -> BaseRMSUtil.ACTION_REQUEST_LOGIN_DATA.equals(intent.getAction())));
        submit(form, "carer", "secret");
        assertEquals(app.getString(R.string.msg_server_not_set), ShadowToast.getTextOfLatestToast());

        // An ACTION_NEW_TOKEN that carries the running server's host supplies the missing host,
        // and the same form's next submit logs in.
        deliver(new Intent("com.bratevik.arms.ACTION_NEW_TOKEN").putExtra("SERVER_HOST", host));
        submit(form, "carer", "secret");
        assertStarted(MainActivity.class);
    }

    @Test
    public void expiredPinActivatesTheAccountThenThePinLogsIn() throws Exception {
        // With the account both not activated and its PIN expired, login starts
        // AccountInfoActivity in activation mode instead of showing the PIN dialog.
        startServer(seed -> {
            seed.getAsJsonArray("accounts").get(0).getAsJsonObject().addProperty("isActivated", false);
            seed.getAsJsonArray("accounts").get(0).getAsJsonObject().addProperty("isPinExpired", true);
        });
        bindServices();
        submit(loginForm(null), "carer", "secret");
        Intent activation = started();
        assertEquals(AccountInfoActivity.class.getName(), activation.getComponent().getClassName());
        assertTrue(activation.getBooleanExtra(AccountInfoActivity.EXTRA_ACTIVATION, false));

        AccountInfoActivity account = Robolectric.buildActivity(AccountInfoActivity.class, activation).setup().get();
        assertFalse(account.isFinishing());
        // The content layout only becomes visible once the account data has loaded.
        Host.await(() -> account.findViewById(R.id.layout_content).getVisibility() == View.VISIBLE);
        ((EditText) account.findViewById(R.id.etext_password_1)).setText("secret2");
        ((EditText) account.findViewById(R.id.etext_password_2)).setText("secret2");
        // Saving a new password, typed twice, makes the server record one PIN request and the new
        // password. The login form is then started again with a relogin intent.
        account.findViewById(R.id.btn_save).performClick();
        Intent relogin = started();
        assertEquals(LoginActivity.class.getName(), relogin.getComponent().getClassName());
        assertEquals(1, server.account("carer").get("pinRequests").getAsInt());
        assertEquals("secret2", server.account("carer").get("password").getAsString());

        // the login form logs in again by itself; the PIN is still valid now, so it asks for it
        LoginActivity form = loginForm(relogin);
        // Built from the relogin intent, the form submits by itself; the account is still
        // inactive, so the PIN dialog appears.
        Dialog pin = dialog(form, PinDialogFragment.class);
        ((EditText) pin.findViewById(R.id.etext_pin)).setText("1234");
        pin.findViewById(R.id.btn_ok).performClick();
        assertStarted(MainActivity.class);
        // Entering the PIN after relogin is what marks the account activated on the server.
        assertTrue(server.account("carer").get("isActivated").getAsBoolean());
    }

    @Test
    public void validPinIsAskedForAndAWrongOneIsRefused() throws Exception {
        startServer(seed -> seed.getAsJsonArray("accounts").get(0).getAsJsonObject().addProperty("isActivated", false));
        bindServices();
        LoginActivity form = loginForm(null);
        submit(form, "carer", "secret");
        Dialog pin = dialog(form, PinDialogFragment.class);
        ((EditText) pin.findViewById(R.id.etext_pin)).setText("9999");
        pin.findViewById(R.id.btn_ok).performClick();
        // After a wrong PIN the toast shows, no credentials are stored and no activity is started.
        Host.await(() -> "Wrong PIN".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(CcPrefUtil.getCredentials());
        assertNull(shadowOf(app).peekNextStartedActivity());
    }

    @Test
    public void passwordRecoverySendsLoginAndEmail() throws Exception {
        startServer();
        bindServices();
        LoginActivity form = loginForm(null);
        // The recovery button opens PasswordRecoveryFragment. Its OK button sends the user name
        // and email, and the server marks a password reset.
        form.findViewById(R.id.btn_pw_recovery).performClick();
        Dialog recovery = dialog(form, PasswordRecoveryFragment.class);
        ((EditText) recovery.findViewById(R.id.etext_username)).setText("carer");
        ((EditText) recovery.findViewById(R.id.etext_email)).setText("carer@example.org");
        recovery.findViewById(R.id.btn_ok).performClick();
        Host.await(() -> app.getString(R.string.msg_password_recovery).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(server.account("carer").get("passwordReset").getAsBoolean());
    }

    @Test
    public void settingsLoginOpensSettingsAndANewHostSendsBackToLogin() throws Exception {
        startServer();
        String host = server.getHost();
        // The saved host differs from the running server's. The host only becomes right through
        // the settings screen below.
        CcPrefUtil.saveServerHost(app, "127.0.0.1:1");
        CcPrefUtil.setServerHostChanged(false);
        bindServices();
        ActivityController<LoginActivity> login =
                Robolectric.buildActivity(LoginActivity.class).setup();
        // The user name "Settings" with the settings_password resource opens SettingsActivity
        // instead of logging in.
        submit(login.get(), "Settings", app.getString(R.string.settings_password));
        assertStarted(SettingsActivity.class);
        // Pausing and stopping the form mirrors leaving it for the settings screen, so restart()
        // can bring it back later.
        login.pause().stop();

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The preferences fragment sits in android.R.id.content. Setting the server preference to
        // the running host makes the settings screen finish.
        PreferenceFragment prefs = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        ((EditTextPreference) prefs.findPreference(app.getString(R.string.pref_server_key))).setText(host);
        assertTrue(settings.isFinishing());

        bindServices();  // the service is made anew for the new host when the form binds again
        // Restarting and resuming the same form controller puts it back in front. Its next login
        // then goes to the host just set.
        login.restart().resume();
        submit(login.get(), "carer", "secret");
        assertStarted(MainActivity.class);
    }
}
