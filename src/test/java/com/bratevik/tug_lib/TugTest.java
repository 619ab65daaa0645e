/*
 * Runs the TUG stopwatch plug-in under Robolectric. A chooser for the TUG category launches
 * MainActivity, and the first test clicks start and stop, advances the shadow clock and follows
 * the submitted seconds back to the chooser and to the server's stored measurements. The second
 * test checks that pressing back while the timer runs stops the service and cancels. Robolectric
 * only records started services, so each click that starts TimerService must be followed by
 * runTimer before any timer state is asserted.
 */
package com.bratevik.tug_lib;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import com.bratevik.cpm.lib.MeasurementsDataHelper;
import com.bratevik.cpmapiservice.CpmTestBase;
import com.bratevik.cpmapiservice.activities.SensorProviderChooserActivity;
import com.bratevik.testing.Host;
import com.bratevik.tug_lib.services.TimerService;
import com.bratevik.tug_lib.ui.MainActivity;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 3: the TUG stopwatch, started by the chooser as the care app starts a plug-in. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class TugTest extends CpmTestBase {
    /**
     * One TimerService instance serves both the bind and the start commands, so isStarted reflects
     * whatever the activity did through either path.
     */
    private ServiceController<TimerService> timer;

    /** The host's part: binding TimerService hands its binder to the activity. */
    @Before
    public void bindableTimer() {
        // Runs before each test, ahead of the activity's setup, so a bind made while the activity
        // starts already finds this binder.
        timer = Robolectric.buildService(TimerService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, TimerService.class), timer.get().onBind(null));
    }

    /** The host's part: delivers the intents the app started for TimerService to it (Robolectric also lists binds, without an action). */
    private void runTimer() {
        Intent intent;
        // Drains the whole queue of recorded starts, so intents left over from an earlier call are
        // not delivered twice.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Bind requests show up in the same queue without an action and are skipped here, so
            // only real commands reach onStartCommand.
            if (TimerService.class.getName().equals(intent.getComponent().getClassName()) && intent.getAction() != null) {
                timer.withIntent(intent).startCommand(0, 1);
            }
        }
        // Idles afterwards so UI updates the service posted, such as the button label, are applied
        // before the caller asserts.
        idle();
    }

    private MainActivity startTug(SensorProviderChooserActivity chooser) {
        MainActivity tug = startProvider(chooser, MainActivity.class).setup().get();
        idle();
        return tug;
    }

    @Test
    public void stopwatchTicksAndSubmitsSecondsThroughTheChooser() {
        SensorProviderChooserActivity chooser = startChooser("com.bratevik.category.TUG", null, null);
        MainActivity tug = startTug(chooser);
        Button startStop = tug.findViewById(R.id.timer);
        assertFalse(tug.findViewById(R.id.submit).isEnabled());

        startStop.performClick();
        runTimer();
        assertEquals(tug.getString(R.string.stop), startStop.getText().toString());
        // The shown value is 12 after 12 700 ms, so whole seconds are truncated, not rounded; the
        // same 12 must arrive in the returned extras and in the posted measurement.
        ShadowSystemClock.advanceBy(Duration.ofMillis(12_700));
        TextView shown = tug.findViewById(R.id.timer_value);
        Host.await(() -> "00:00:12".equals(shown.getText().toString()));

        startStop.performClick();
        runTimer();
        assertEquals(tug.getString(R.string.start), startStop.getText().toString());
        assertTrue(tug.findViewById(R.id.submit).isEnabled());
        tug.findViewById(R.id.submit).performClick();
        assertTrue(tug.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(tug).getResultCode());

        returnResult(chooser, tug);
        Host.await(chooser::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        MeasurementsDataHelper returned = new MeasurementsDataHelper(shadowOf(chooser).getResultIntent().getExtras());
        assertEquals(12, returned.getTug().getData().get(0).getDuration());
        List<JsonObject> measurements = server.measurements();
        JsonObject posted = measurements.get(measurements.size() - 1);
        assertEquals(11, posted.get("type").getAsInt());
        assertEquals(12, posted.getAsJsonObject("data").get("duration").getAsInt());
    }

    @Test
    public void backStopsTheRunningTimerAndCancels() {
        SensorProviderChooserActivity chooser = startChooser("com.bratevik.category.TUG", null, null);
        MainActivity tug = startTug(chooser);
        tug.findViewById(R.id.timer).performClick();
        runTimer();
        assertTrue(timer.get().isStarted());

        // Pressed while the timer still runs, so this also checks that leaving stops the service.
        tug.onBackPressed();
        runTimer();
        assertFalse(timer.get().isStarted());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(tug).getResultCode());
        // Hands the plug-in's result to the chooser, which finishes with the same canceled code.
        returnResult(chooser, tug);
        assertTrue(chooser.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(chooser).getResultCode());
    }
}
