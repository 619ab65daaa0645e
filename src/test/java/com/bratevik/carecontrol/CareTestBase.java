package com.bratevik.carecontrol;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.robolectric.Robolectric;

import timber.log.Timber;

/** The app as the manifest creates it; runs the services it starts, as a device would. */
public abstract class CareTestBase {
    protected final CareApp app = (CareApp) RuntimeEnvironment.getApplication();

    @After
    public void resetJvmWideState() {
        Timber.uprootAll();
        Thread.setDefaultUncaughtExceptionHandler(null);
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

    /** Delivers pending broadcasts and runs every IntentService started meanwhile, until none is left. */
    @SuppressWarnings("unchecked")
    protected void runStartedServices() throws Exception {
        idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends IntentService> cls = (Class<? extends IntentService>) Class.forName(intent.getComponent().getClassName());
            Robolectric.buildIntentService(cls, intent).create().handleIntent();
            idle();
        }
    }
}
