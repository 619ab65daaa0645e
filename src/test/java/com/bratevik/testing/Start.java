package com.bratevik.testing;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.TextView;

import com.bratevik.carecontrol.FCBPrefUtls;
import com.bratevik.carecontrol.utils.CcPrefUtil;
import com.bratevik.stubs.server.ServerStandIn;
import com.bratevik.stubs.server.SignallingStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the app under Robolectric, its host here, as a device would, and is not one of
 * the tests (run it by name, see the README). It starts the server stand-in on loopback with the
 * sample data (stubs/server-seed.json), points the app's server-host settings at it, launches the
 * activity given by -Dstart.activity (the app's launcher by default) with the optional
 * -Dstart.action, -Dstart.category and -Dstart.extras=key=value,..., follows the app's own
 * activities as they are started, optionally signs in through the login form
 * (-Dstart.login=user:password), then writes target/start/screen.png and prints the visible texts.
 * -Dstart.app names another application class (a plug-in's own), -Dstart.apps other apps that are
 * installed with a launcher activity (packages, comma-separated; when the app launches one, the user
 * comes back from it), -Dstart.wait the settle time in ms.
 */
@RunWith(Start.Runner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    private ServerStandIn server;
    private SignallingStandIn signalling;
    private Activity activity;
    private ActivityController<? extends Activity> controller;

    /** Robolectric's runner, with the application class of -Dstart.app. */
    public static class Runner extends RobolectricTestRunner {
        public Runner(Class<?> type) throws InitializationError {
            super(type);
        }

        @Override
        protected Config buildGlobalConfig() {
            Config config = super.buildGlobalConfig();
            String app = System.getProperty("start.app", "");
            if (app.isEmpty()) return config;
            try {
                return new Config.Builder(config).setApplication(
                        Class.forName(app, false, getClass().getClassLoader()).asSubclass(Application.class)).build();
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException(e);
            }
        }
    }

    @Test
    public void start() throws Exception {
        Application app = Host.app();
        server = ServerStandIn.start(0, new File(System.getProperty("start.seed", "stubs/server-seed.json")));
        CcPrefUtil.saveServerHost(app, server.getHost());
        FCBPrefUtls.saveRepositoryHost(app, server.getHost());
        // The system's part in binding: each bind of one of the app's services creates it (on the
        // first bind, with that bind's intent) and the last unbind destroys it.
        System.setProperty("robolectric.bindRealServices", "true");
        try {
            signalling = SignallingStandIn.start(443);
        } catch (IOException e) {
            System.out.println("Signalling stand-in not started on 127.0.0.1:443: " + e);
        }
        for (String other : System.getProperty("start.apps", "").split(",")) {
            if (!other.isEmpty()) Host.installLaunchable(other);
        }

        Intent intent = launchIntent(app);
        launch(intent);
        String login = System.getProperty("start.login", "");
        if (!login.isEmpty()) {
            settle(2000);
            signIn(login.substring(0, login.indexOf(':')), login.substring(login.indexOf(':') + 1));
        }
        settle(Long.getLong("start.wait", 3000));

        File png = new File("target/start/screen.png");
        png.getParentFile().mkdirs();
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        for (String name : WindowManagerGlobal.getInstance().getViewRootNames()) {  // the activity, then dialogs on it
            View window = WindowManagerGlobal.getInstance().getRootView(name);
            if (window == null || !window.isShown()) continue;
            canvas.save();
            canvas.translate((root.getWidth() - window.getWidth()) / 2f, (root.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
            canvas.restore();
        }
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== Screen: " + activity.getClass().getName() + " (" + png.getAbsolutePath() + ")");
        for (String name : WindowManagerGlobal.getInstance().getViewRootNames()) {
            printTexts(WindowManagerGlobal.getInstance().getRootView(name));
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("[toast] " + ShadowToast.getTextOfLatestToast());
        }
        server.stop();
        if (signalling != null) signalling.stop();
    }

    private static Intent launchIntent(Application app) throws Exception {
        String name = System.getProperty("start.activity", "");
        Intent intent;
        if (name.isEmpty()) {
            intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        } else {
            intent = new Intent(System.getProperty("start.action", Intent.ACTION_MAIN)).setClassName(app, name);
        }
        String category = System.getProperty("start.category", "");
        if (!category.isEmpty()) intent.addCategory(category);
        for (String extra : System.getProperty("start.extras", "").split(",")) {
            if (extra.contains("=")) {
                intent.putExtra(extra.substring(0, extra.indexOf('=')), extra.substring(extra.indexOf('=') + 1));
            }
        }
        return intent;
    }

    private void launch(Intent intent) throws Exception {
        ActivityController<? extends Activity> next = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).create();
        // a device does not start an activity that finishes in onCreate
        if (next.get().isFinishing() && activity != null) return;
        if (!next.get().isFinishing()) next.start().postCreate(null).resume().visible();
        if (controller != null && !next.get().isFinishing()) {
            // the one below goes away: destroyed when it finished, else stopped with its window hidden
            if (activity.isFinishing()) controller.pause().stop().destroy();
            else {
                controller.pause().stop();
                activity.getWindow().getDecorView().setVisibility(View.GONE);
            }
        }
        controller = next;
        activity = controller.get();
    }

    /** Runs the main looper and the started services for a while; the app's own started activities come up. */
    private void settle(long millis) throws Exception {
        long last = System.currentTimeMillis(), end = last + millis;
        while (last < end) {
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));  // the app's timers keep time
            last = now;
            Host.runStartedServices();
            Intent next = shadowOf(Host.app()).getNextStartedActivity();
            if (next != null && next.getComponent() != null
                    && Host.app().getPackageName().equals(next.getComponent().getPackageName())) {
                launch(next);
            } else if (next != null && next.getComponent() != null
                    && List.of(System.getProperty("start.apps", "").split(",")).contains(next.getComponent().getPackageName())) {
                // The other app comes up, and the user goes back to this one.
                controller.pause().stop().restart().resume();
            }
            Thread.sleep(20);
        }
    }

    /** Types the user and password into the login form and presses its button, as a user does. */
    private void signIn(String user, String password) {
        ((EditText) activity.findViewById(id("username"))).setText(user);
        ((EditText) activity.findViewById(id("password"))).setText(password);
        activity.findViewById(id("btn_login")).performClick();
    }

    private int id(String name) {
        return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
    }

    private static void printTexts(View view) {
        if (view == null || !view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
