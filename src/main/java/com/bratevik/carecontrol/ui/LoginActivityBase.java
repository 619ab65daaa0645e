/*
 * Base login screen that checks typed credentials or takes the stored default account, sends a
 * session login request through a SpiceManager bound to ApiService, and on success stores the
 * returned credential and opens MainActivity. The SpiceManager exists only once a non-default
 * server host is set. onCreate either builds it or registers a preference listener that builds and
 * starts it later; onStart starts it, onStop asks it to stop, and a local broadcast receiver
 * replaces it when the host changes. An account that is not activated goes either to
 * AccountInfoActivity or to a PIN dialog, whose OK callback sends the PIN and then repeats the
 * same kind of login. mUserNameToLogin, mDefaultAccountLogin and mAccountCredential carry state
 * from doLogin across these asynchronous callbacks.
 */
package com.bratevik.carecontrol.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.StringRes;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.bratevik.carecontrol.R;
import com.bratevik.carecontrol.io.CcRequestListener;
import com.bratevik.carecontrol.io.model.AccountCredential;
import com.bratevik.carecontrol.io.request.PasswordRecoveryRequest;
import com.bratevik.carecontrol.io.request.SendPinRequest;
import com.bratevik.carecontrol.io.request.SessionLoginRequest;
import com.bratevik.carecontrol.service.ApiService;
import com.bratevik.carecontrol.ui.fragment.PasswordRecoveryFragment;
import com.bratevik.carecontrol.ui.fragment.PinDialogFragment;
import com.bratevik.carecontrol.utils.AlarmUtil;
import com.bratevik.carecontrol.utils.CcPrefUtil;
import com.bratevik.carecontrol.utils.Utils;
import com.bratevik.libcommon.utils.BaseRMSUtil;

import retrofit.client.Response;

/**
 * A login screen that offers login via username/password.
 */
public abstract class LoginActivityBase extends ActionBarActivity implements PasswordRecoveryFragment.PasswordRecoveryDialogListener, PinDialogFragment.PinDialogListener {

    /**
     * When this extra is true in the launching intent, onResume fills the fields from EXTRA_LOGIN
     * and EXTRA_PASSWORD and clicks the login button.
     */
    public static final String EXTRA_FORCE_LOGIN = "force_login";
    public static final String EXTRA_LOGIN = "login";
    public static final String EXTRA_PASSWORD = "password";

    protected EditText mUsernameView;
    protected EditText mPasswordView;
    protected View mLoginButton;
    protected View mLoginDefaultButton;
    protected View mPwRecoveryButton;

    /**
     * Stays null while the server host still equals the default preference value. The request
     * paths call execute on it directly, so the click handlers check the host before they reach
     * them.
     */
    protected SpiceManager mSpiceManager;
    /**
     * Result of the last successful login request; its token is sent together with the PIN in
     * onPinDialogOkClicked.
     */
    private AccountCredential mAccountCredential;
    /**
     * Username captured by doLogin. The response arrives asynchronously, so this value is what
     * later goes into the login alert and the stored credential.
     */
    private String mUserNameToLogin;
    /**
     * Records which login path onPinDialogOkClicked repeats once the PIN is accepted.
     */
    private boolean mDefaultAccountLogin;
    /**
     * Registered in onCreate only when no server host is set. When the host preference changes to
     * a non-default value, it creates and starts the SpiceManager and unregisters itself, so it
     * acts at most once per registration; onStop also removes it.
     */
    protected SharedPreferences.OnSharedPreferenceChangeListener mOnInitServerHostPreferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // Changes to any other preference key are ignored.
            if (getString(R.string.pref_server_key).equals(key)) {
                String serverHost = CcPrefUtil.getServerHost();
                if (!serverHost.equals(getString(R.string.pref_server_default))) {
                    mSpiceManager = new SpiceManager(ApiService.class);
                    mSpiceManager.start(LoginActivityBase.this);
                    // Unregister this listener
                    CcPrefUtil.unregisterOnSharedPreferenceChangeListener(this);
                }
            }
        }
    };

    /**
     * Handles the local host-changed and credentials-changed actions registered in onStart. On a
     * host change it swaps in a new SpiceManager and starts it only if the previous one had been
     * started. If no manager exists yet, nothing is created here and that case is left to the
     * preference listener.
     */
    private BroadcastReceiver mOnConfigChanged = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (CcPrefUtil.isServerHostChanged()) {
                if (mSpiceManager != null) {
                    final SpiceManager oldSpiceManager = mSpiceManager;
                    mSpiceManager = new SpiceManager(ApiService.class);
                    if (oldSpiceManager.isStarted()) {
                        mSpiceManager.start(LoginActivityBase.this);
                    }
                }
            }
            // Both flags are cleared after every broadcast, whichever action arrived, so the next
            // onStart does not build the manager again.
            CcPrefUtil.setServerHostChanged(false);
            CcPrefUtil.setDefaultCredentialsChanged(false);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);

        initViews();

        // Initialize SpiceServiceManager
        String serverHost = CcPrefUtil.getServerHost();
        // Only builds the manager here; onStart, which runs next, starts it.
        if (!serverHost.equals(getString(R.string.pref_server_default))) {
            mSpiceManager = new SpiceManager(ApiService.class);
        } else {
            // If serverHostPath is not set - register listener to initialize
            // SpiceServiceManager in case of serverHostPath changed
            CcPrefUtil.registerOnSharedPreferenceChangeListener(mOnInitServerHostPreferenceListener);
            // Request login data
            BaseRMSUtil.requestLoginData(this);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // A host change recorded while this screen was stopped means the existing manager was
        // built for the old host, so a fresh one replaces it before it is started.
        if (CcPrefUtil.isServerHostChanged()) {
            mSpiceManager = new SpiceManager(ApiService.class);
        }

        if (mSpiceManager != null) {
            mSpiceManager.start(this);
        }

        // Clearing the flags here marks both changes as already handled by this screen.
        CcPrefUtil.setServerHostChanged(false);
        CcPrefUtil.setDefaultCredentialsChanged(false);

        // Registered in onStart and unregistered in onStop, so the receiver is active only between
        // those two calls.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action_server_host_changed");
        intentFilter.addAction("action_default_credentials_changed");
        LocalBroadcastManager.getInstance(this).registerReceiver(mOnConfigChanged, intentFilter);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Drops the one-shot listener, which onStart does not register again; a host change while
        // stopped therefore does not start a manager.
        CcPrefUtil.unregisterOnSharedPreferenceChangeListener(mOnInitServerHostPreferenceListener);

        if (mSpiceManager != null && mSpiceManager.isStarted()) {
            // Stops the manager that onStart started.
            mSpiceManager.shouldStop();
        }

        LocalBroadcastManager.getInstance(this).unregisterReceiver(mOnConfigChanged);
    }

    @Override
    protected void onResume() {
        super.onResume();

        Intent intent = getIntent();
        // The flag is removed from the activity's own intent after use, so a later onResume does
        // not log in automatically a second time.
        boolean forceLogin = intent.getBooleanExtra(EXTRA_FORCE_LOGIN, false);
        if (forceLogin) {
            intent.removeExtra(EXTRA_FORCE_LOGIN);
            String login = intent.getStringExtra(EXTRA_LOGIN);
            String password = intent.getStringExtra(EXTRA_PASSWORD);
            mUsernameView.setText(login);
            mPasswordView.setText(password);
            // Goes through the same click handler as a user tap, including the server-host check
            // and field validation.
            mLoginButton.performClick();
        }
    }

    /**
     * Looks up the views in activity_login and wires their listeners; it runs from onCreate after
     * setContentView. enableViews and the login paths rely on the fields set here.
     */
    protected void initViews() {
        mUsernameView = (EditText) findViewById(R.id.username);

        mPasswordView = (EditText) findViewById(R.id.password);
        mPasswordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // The listener fires for both a hardware Enter key and the soft keyboard Done
                // action. Only the key-down Enter event counts, so one key press does not start
                // two logins.
                boolean enterPressed = keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER && keyEvent.getAction() == KeyEvent.ACTION_DOWN;
                if (enterPressed || id == EditorInfo.IME_ACTION_DONE) {
                    doCustomUserLogin();
                    return true;
                }
                return false;
            }
        });

        mLoginButton = findViewById(R.id.btn_login);
        mLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String serverHost = CcPrefUtil.getServerHost();
                // A host equal to the default preference value means no server is configured, so
                // the user gets only a toast.
                if (!serverHost.equals(getString(R.string.pref_server_default))) {
                    doCustomUserLogin();
                } else {
                    Toast.makeText(LoginActivityBase.this, getString(R.string.msg_server_not_set), Toast.LENGTH_SHORT).show();
                }
            }
        });

        mLoginDefaultButton = findViewById(R.id.btn_login_default);
        mLoginDefaultButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String serverHost = CcPrefUtil.getServerHost();
                if (!serverHost.equals(getString(R.string.pref_server_default))) {
                    doDefaultUserLogin();
                } else {
                    Toast.makeText(LoginActivityBase.this, getString(R.string.msg_server_not_set), Toast.LENGTH_SHORT).show();
                }
            }
        });

        // isDefaultUserEnabled decides whether the default-account button is shown at all.
        mLoginDefaultButton.setVisibility(isDefaultUserEnabled() ? View.VISIBLE : View.GONE);

        mPwRecoveryButton = findViewById(R.id.btn_pw_recovery);
        mPwRecoveryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String serverHost = CcPrefUtil.getServerHost();
                if (!serverHost.equals(getString(R.string.pref_server_default))) {
                    PasswordRecoveryFragment dialog = PasswordRecoveryFragment.newInstance();
                    dialog.show(getSupportFragmentManager(), PasswordRecoveryFragment.class.getSimpleName());
                } else {
                    Toast.makeText(LoginActivityBase.this, getString(R.string.msg_server_not_set), Toast.LENGTH_SHORT).show();
                }
            }
        });

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
    }

    /**
     * Checks the typed username first and the password second, and stops at the first error. Each
     * check sets or clears the field's error and moves focus to that field. A pair matching the
     * settings_login and settings_password strings, compared ignoring case, opens SettingsActivity
     * instead of sending a login request.
     */
    private void doCustomUserLogin() {

        // Store values at the time of the login attempt.
        final String username = mUsernameView.getText().toString();
        final String password = mPasswordView.getText().toString();

        // Check for a valid username.
        int result = validateUsername(username);
        // A result of 0 clears any earlier error text on the field.
        setViewError(mUsernameView, result);
        if (result == 0){
            // Check for a valid password, if the user entered one.
            result = validatePassword(password);
            setViewError(mPasswordView, result);
            if (result == 0){
                String settingsLogin = getString(R.string.settings_login);
                String settingsPassword = getString(R.string.settings_password);
                if (username.equalsIgnoreCase(settingsLogin)
                        && password.equalsIgnoreCase(settingsPassword)) {
                    SettingsActivity.startMe(this);
                } else {
                    doLogin(username, password, false);
                }
            }
        }
    }

    /**
     * Uses the stored default account without validation, so empty stored values go straight to
     * the server request.
     */
    protected void doDefaultUserLogin() {
        final String username = CcPrefUtil.getDefaultUsername(this);
        final String password = CcPrefUtil.getDefaultPassword(this);

        doLogin(username, password, true);
    }

    /**
     * Disables input until LoginRequestListener.onAnyResult enables it again, and stores the
     * username and login path for the callbacks. mSpiceManager must be non-null when this runs.
     */
    protected void doLogin(String username, String password, boolean defaultAccount) {
        // Disable the views, and kick off a background task to
        // perform the user login attempt.
        enableViews(false);
        mUserNameToLogin = username;
        mDefaultAccountLogin = defaultAccount;
        LoginRequestListener listener = new LoginRequestListener(this, defaultAccount);
        mSpiceManager.execute(new SessionLoginRequest(username, password), listener);
    }

    private void enableViews(boolean enable) {
        mLoginButton.setEnabled(enable);
        mLoginDefaultButton.setEnabled(enable);
        mPwRecoveryButton.setEnabled(enable);

        mUsernameView.setEnabled(enable);
        mPasswordView.setEnabled(enable);
    }

    /**
     * Passing 0 turns into setError(null), which removes any error; focus moves to the view in
     * both cases.
     */
    private void setViewError(final TextView view, final @StringRes int errTextResource) {
        String errText = errTextResource != 0 ? getString(errTextResource) : null;
        view.setError(errText);
        view.requestFocus();
    }

    /**
     * Returns a string resource id describing the error, or 0 when the name is non-empty;
     * TextUtils.isEmpty treats null as empty too.
     */
    private @StringRes int validateUsername(String username) {
        if (TextUtils.isEmpty(username)) {
            return R.string.err_login_empty_user; // Error
        }
        return 0; // OK
    }

    private @StringRes int validatePassword(String pass) {
        if (TextUtils.isEmpty(pass)) {
            return R.string.err_login_empty_pass; // Error
        }
        return 0; // OK
    }

    /**
     * Read once in initViews to show or hide the default-account login button.
     */
    protected abstract boolean isDefaultUserEnabled();

    /**
     * Sends a login alert, copies the captured username into the credential, saves it with the
     * default-account flag, records the current time for auto-logout, and replaces this screen
     * with MainActivity.
     */
    protected void onSuccessLogin(AccountCredential result, boolean defaultAccount) {

        //send alert
        String snaId = CcPrefUtil.getSnaId();
        String msg;
        // With a snaId set, both it and the username fill alert_msg_login; without one, only the
        // username goes into alert_msg_login_only_user.
        if (!TextUtils.isEmpty(snaId)) {
            msg = getString(R.string.alert_msg_login, snaId, mUserNameToLogin);
        } else {
            msg = getString(R.string.alert_msg_login_only_user, mUserNameToLogin);
        }
        AlarmUtil.sendAlarm(this, getString(R.string.alert_title_login) + " " + getString(R.string.app_name), msg, 1, 3, null, null, null);

        // The response's own userName is overwritten with the name that was typed or loaded from
        // the defaults.
        result.userName = mUserNameToLogin;

        CcPrefUtil.saveCredentials(result);
        CcPrefUtil.saveDefaultUserFlag(defaultAccount);

        // finish only schedules the close, so the lines after it still run.
        finish();

        // Remember current time to handle auto-logout
        CcPrefUtil.setLastActiveTime(System.currentTimeMillis());

        MainActivity.startMe(this);
    }

    /**
     * Callback for one login request; defaultAccount is fixed when doLogin creates it.
     */
    private class LoginRequestListener extends CcRequestListener<AccountCredential> {

        private final boolean defaultAccount;

        public LoginRequestListener(final Context context, boolean defaultAccount) {
            super(context);
            this.defaultAccount = defaultAccount;
        }

        /**
         * Enables the inputs again that doLogin disabled.
         */
        @Override
        protected void onAnyResult() {
            super.onAnyResult();
            enableViews(true);
        }

        @Override
        protected void onSuccessResult(AccountCredential result) {
            mAccountCredential = result;

            // There are three outcomes: an activated account logs in; an account that is not
            // activated and has an expired PIN opens AccountInfoActivity in activation mode;
            // otherwise a PIN dialog appears, and its OK leads to onPinDialogOkClicked.
            if (result.isActivated) {
                onSuccessLogin(result, defaultAccount);
            } else {
                if (result.isPinExpired) {
                    Utils.showInUIThread(R.string.msg_fill_account_info, Toast.LENGTH_LONG);
                    // The account screen applies the logout timeout from the last-active time
                    CcPrefUtil.setLastActiveTime(System.currentTimeMillis());

                    Intent intent = new Intent(LoginActivityBase.this, AccountInfoActivity.class);
                    intent.putExtra("activation", true);
                    intent.putExtra("account_token", result.token);
                    // Passes the current field contents rather than mUserNameToLogin, so after a
                    // default-account login these are whatever is typed on screen.
                    intent.putExtra("login", mUsernameView.getText().toString());
                    intent.putExtra("password", mPasswordView.getText().toString());
                    startActivity(intent);
                } else {
                    Utils.showInUIThread(R.string.msg_enter_pin, Toast.LENGTH_LONG);

                    PinDialogFragment dialog = PinDialogFragment.newInstance();
                    dialog.show(getSupportFragmentManager(), PinDialogFragment.class.getSimpleName());
                }
            }
        }
    }

    /**
     * Runs when the recovery dialog is confirmed. onAnyResult is overridden empty, so the base
     * listener's handling for any result does not run here, while failures still go through the
     * base onFailedResult.
     */
    @Override
    public void onPwRecoveryDialogOkClicked(String tag, String login, String email) {
        mSpiceManager.execute(new PasswordRecoveryRequest(login, email), new CcRequestListener<Response>(this) {
            @Override
            protected void onSuccessResult(Response result) {
                Utils.showInUIThread(R.string.msg_password_recovery, Toast.LENGTH_SHORT);
            }

            @Override
            protected void onAnyResult() {
            }

            @Override
            protected void onFailedResult(SpiceException spiceException) {
                super.onFailedResult(spiceException);
            }
        });

    }

    /**
     * Sends the entered PIN with the token from the last login response. On success the login is
     * repeated along the path recorded in mDefaultAccountLogin; a custom login re-reads and
     * re-validates the typed fields.
     */
    @Override
    public void onPinDialogOkClicked(String tag, String pin) {
        // mAccountCredential was set by the login response that opened the PIN dialog.
        mSpiceManager.execute(new SendPinRequest(mAccountCredential.token, pin), new CcRequestListener<Response>(LoginActivityBase.this) {
            @Override
            protected void onSuccessResult(Response result) {
                if (mDefaultAccountLogin) {
                    doDefaultUserLogin();
                } else {
                    doCustomUserLogin();
                }
            }

            @Override
            protected void onAnyResult() {
            }

            @Override
            protected void onFailedResult(SpiceException spiceException) {
                super.onFailedResult(spiceException);
            }
        });
    }
}
