package com.bratevik.testing;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The host's part in tests: running the main looper and the services the app starts. */
public final class Host {
    private Host() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until the condition holds, for at most 20 seconds. */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("condition not met in time", condition.getAsBoolean());
    }

    /** Creates each started IntentService of the app and hands it its intent, as the system does. */
    public static void runStartedServices() throws Exception {
        while (runNextStartedService() != null) ;
    }

    /**
     * Runs the main looper, then the next started IntentService, as the system does.
     * @return the class of the service that ran, or null when none was started
     */
    public static Class<? extends IntentService> runNextStartedService() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        Class<?> started;
        do {  // other started services (robospice's) are bound by the host already
            intent = shadowOf(app()).getNextStartedService();
            if (intent == null) return null;
            started = Class.forName(intent.getComponent().getClassName());
        } while (!IntentService.class.isAssignableFrom(started));
        Class<? extends IntentService> type = started.asSubclass(IntentService.class);
        Robolectric.buildIntentService(type, intent).create().handleIntent().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        return type;
    }
}
