package com.bratevik.testing;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The host's part in tests: running the main looper and the services the app starts. */
public final class Host {
    /** The started services that run on (not IntentServices) of the app of runningApp, by class. */
    private static final Map<Class<? extends Service>, ServiceController<? extends Service>> RUNNING = new HashMap<>();
    private static Application runningApp;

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

    /** The host's part: another app is installed with a launcher activity. */
    public static void installLaunchable(String packageName) {
        ComponentName launcher = new ComponentName(packageName, packageName + ".MainActivity");
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(launcher, filter);
    }

    /** Creates each started service of the app and hands it its intent, as the system does. */
    public static void runStartedServices() throws Exception {
        while (runNextStartedService() != null) ;
    }

    /**
     * Runs the main looper, then hands the next started intent to its service, as the system does:
     * an IntentService runs it and ends; another service is created once, gets each start, and is
     * destroyed once it stopped itself. Binds, which Robolectric lists too, and other apps' services
     * are passed over.
     * @return the class of the service whose intent it was, or null when none was started
     */
    public static Class<? extends Service> runNextStartedService() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        if (runningApp != app()) {
            RUNNING.clear();
            runningApp = app();
        }
        for (Class<? extends Service> type : new ArrayList<>(RUNNING.keySet())) {
            if (shadowOf(RUNNING.get(type).get()).isStoppedBySelf()) RUNNING.remove(type).destroy();
        }
        Intent intent = shadowOf(app()).getNextStartedService();
        if (intent == null) return null;
        if (!app().getPackageName().equals(intent.getComponent().getPackageName())) return Service.class;
        Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        if (IntentService.class.isAssignableFrom(type)) {
            Robolectric.buildIntentService(type.asSubclass(IntentService.class), intent).create().handleIntent().destroy();
        } else if (ShadowCopyingInstrumentation.wasStarted(intent)) {
            RUNNING.computeIfAbsent(type, t -> Robolectric.buildService(t, intent).create()).withIntent(intent).startCommand(0, 1);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return type;
    }
}
