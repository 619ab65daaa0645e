package com.bratevik.carecontrol;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import com.bratevik.carecontrol.io.model.AccountCredential;
import com.bratevik.carecontrol.utils.CcPrefUtil;
import com.bratevik.stubs.server.ServerStandIn;
import com.bratevik.testing.Host;

import org.junit.After;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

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
    public void tearDown() {
        if (server != null) server.stop();
        Timber.uprootAll();
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    /** Starts the stand-in on a free port with the seed data and points the app's host setting at it. */
    protected void startServer() throws Exception {
        server = ServerStandIn.start(0, new File("stubs/server-seed.json"));
        CcPrefUtil.saveServerHost(app, server.getHost());
    }

    /** Stores the seeded account's credential, as a login does. */
    protected static void loggedIn() {
        AccountCredential credential = new AccountCredential();
        credential.token = TOKEN;
        credential.name = "Anna";
        CcPrefUtil.saveCredentials(credential);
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
