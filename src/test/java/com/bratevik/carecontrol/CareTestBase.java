package com.bratevik.carecontrol;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import com.bratevik.carecontrol.io.model.AccountCredential;
import com.bratevik.carecontrol.service.ApiService;
import com.bratevik.carecontrol.utils.CcPrefUtil;
import com.bratevik.cpmapiservice.services.CpmApiService;
import com.bratevik.stubs.server.ServerStandIn;
import com.bratevik.testing.Host;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.FileReader;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.util.function.Consumer;

import timber.log.Timber;

/**
 * The app as the manifest creates it, the server stand-in, and the host's part: delivering
 * broadcasts and running the services the app starts, as a device would.
 */
public abstract class CareTestBase {
    protected static final String TOKEN = "account-token-1";  // of "carer" in stubs/server-seed.json
    protected final CareApp app = (CareApp) RuntimeEnvironment.getApplication();
    protected ServerStandIn server;

    @After
    public void tearDown() throws Exception {
        if (server != null) server.stop();
        // LocalBroadcastManager lives as long as the process: each test's app gets a new one, as a
        // new process would, so no receiver of an earlier test's screens hears this test's broadcasts
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        Timber.uprootAll();
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    /** Starts the stand-in on a free port with the seed data and points the app's host setting at it. */
    protected void startServer() throws Exception {
        startServer(seed -> { });
    }

    /** Starts the stand-in with the sample data as edit changes it, and points the app's server settings at it. */
    protected void startServer(Consumer<JsonObject> edit) throws Exception {
        JsonObject seed;
        try (FileReader reader = new FileReader("stubs/server-seed.json")) {
            seed = new Gson().fromJson(reader, JsonObject.class);
        }
        edit.accept(seed);
        server = ServerStandIn.start(0, new StringReader(seed.toString()));
        CcPrefUtil.saveServerHost(app, server.getHost());
        FCBPrefUtls.saveRepositoryHost(app, server.getHost());
    }

    /**
     * The host's part for the app's bound services: creates ApiService and CpmApiService, and hands
     * their binders to the app's binds.
     */
    protected void bindServices() {
        Intent api = new Intent(app, ApiService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(api, api.getComponent(),
                Robolectric.buildService(ApiService.class, api).create().get().onBind(api));
        Intent cpm = new Intent().setComponent(new ComponentName(app.getString(R.string.cpm_package), CpmApiService.class.getName()));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cpm, cpm.getComponent(),
                Robolectric.buildService(CpmApiService.class, cpm).create().get().onBind(cpm));
    }

    /** Stores the seeded account's credential, as a login does. */
    protected static void loggedIn() {
        AccountCredential credential = new AccountCredential();
        credential.token = TOKEN;
        credential.name = "Anna";
        CcPrefUtil.saveCredentials(credential);
    }

    /** The text of the text view with the id under view. */
    protected static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Delivers a broadcast to the manifest receivers the package manager resolves for it, as the
     * system does (Robolectric's own delivery drops the data part of manifest intent filters).
     */
    protected void deliver(Intent intent) throws Exception {
        for (ResolveInfo info : app.getPackageManager().queryBroadcastReceivers(intent, 0)) {
            ((BroadcastReceiver) Class.forName(info.activityInfo.name).newInstance()).onReceive(app, intent);
        }
    }

    /**
     * Delivers pending broadcasts and runs each IntentService started meanwhile (also from other
     * threads), until one of class last has run; fails after 10 s.
     */
    protected void runServicesUntil(Class<? extends IntentService> last) throws Exception {
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            Class<?> ran = Host.runNextStartedService();
            if (ran == last) return;
            if (ran == null) Thread.sleep(20);
        }
        fail(last.getSimpleName() + " did not run");
    }
}
