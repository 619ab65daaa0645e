/*
 * Checks that a JSON config file sent as a preferences-update request changes the stored sensor
 * settings and which buttons the plug-in shows, and that unreadable files are answered with an
 * error. sendConfig writes the file into the app's files directory and delivers it by file URI. It
 * then runs the services that were started and returns the newest broadcast as the reply, after
 * checking that reply's action and target. Each test first clears the config-received flag so that
 * no earlier state decides the outcome.
 */
package com.bratevik.mdplib;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.bratevik.mdplib.services.BleBackgroundService2;
import com.bratevik.mdplib.ui.DeviceChooserActivity;
import com.bratevik.mdplib.ui.MainActivity;
import com.bratevik.mdplib.utils.PrefsUtil;
import com.bratevik.testing.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 4: a config file sent to ConfigReceiver sets the sensor settings, and the buttons follow them. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ConfigTest extends MdpTestBase {

    /** @return the status the admin app is answered with */
    private Intent sendConfig(String json) throws Exception {
        File file = new File(app.getFilesDir(), "mdp_config.json");
        // The same file name is overwritten on every call, so each request carries only the JSON
        // passed in.
        Files.writeString(file.toPath(), json);
        deliver(new Intent("com.bratevik.mdplib.action.REQUEST_PREFERENCES_UPDATE", Uri.fromFile(file)));
        // Runs the services started so far, so the reply broadcast exists before the broadcasts
        // are read.
        Host.runStartedServices();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The reply is taken to be the newest broadcast; an empty list would throw here instead of
        // failing an assertion.
        Intent reply = sent.get(sent.size() - 1);
        assertEquals("com.bratevik.action.RESPONSE_PREFERENCES_UPDATE_STATUS", reply.getAction());
        assertEquals("package://com.bratevik.arms", reply.getDataString());
        return reply;
    }

    @Test
    public void configSetsTheSettingsAndTheButtonsFollow() throws Exception {
        // With no config received, the weight plug-in shows Read Silent and hides Get, as the next
        // two assertions require.
        PrefsUtil.setConfigReceived(false);
        MainActivity plugin = startPlugin("com.bratevik.category.WEIGHT");
        assertEquals(View.VISIBLE, plugin.findViewById(R.id.btn_read_silent).getVisibility());
        assertEquals(View.GONE, plugin.findViewById(R.id.btn_get).getVisibility());

        // Status 1 marks an accepted file; the default -1 would show that the extra is missing.
        assertEquals(1, sendConfig("{\"sensorAutoSelecting\": false, \"readTimeoutSeconds\": 5}").getIntExtra("com.bratevik.extra.STATUS", -1));
        assertTrue(PrefsUtil.isConfigReceived());
        assertFalse(PrefsUtil.isSensorAutoSelecting());
        assertEquals(5, PrefsUtil.getReadTimeout(app));
        // A fresh plug-in is started so its buttons are laid out from the new settings rather than
        // from those it started with.
        plugin = startPlugin("com.bratevik.category.WEIGHT");
        assertEquals(View.GONE, plugin.findViewById(R.id.btn_read_silent).getVisibility());
        // With auto-selecting off, Get opens DeviceChooserActivity for a result instead of reading
        // in the background.
        plugin.findViewById(R.id.btn_get).performClick();
        assertEquals(DeviceChooserActivity.class.getName(),
                shadowOf(plugin).getNextStartedActivityForResult().intent.getComponent().getClassName());

        // Clicks Get on the second instance, so the changed setting is read at click time; with
        // auto-selecting on, Get starts BleBackgroundService2 for the weight type.
        sendConfig("{\"sensorAutoSelecting\": true, \"readTimeoutSeconds\": 5}");
        plugin.findViewById(R.id.btn_get).performClick();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(BleBackgroundService2.class.getName(), started.getComponent().getClassName());
        assertEquals("Weight Measurement", started.getStringExtra("extra_measurement_type"));
    }

    @Test
    public void fileThatGivesNoConfigIsAnsweredWithItsError() throws Exception {
        PrefsUtil.setConfigReceived(false);
        // Malformed JSON and an empty file each must give status 0 and a non-empty error text.
        for (String broken : new String[] {"[not a config", ""}) {
            Intent reply = sendConfig(broken);
            assertEquals(0, reply.getIntExtra("com.bratevik.extra.STATUS", -1));
            assertTrue(reply.getStringExtra("com.bratevik.extra.ERROR_DESCRIPTION").length() > 0);
        }
        // Neither failed file marks the config as received.
        assertFalse(PrefsUtil.isConfigReceived());
    }
}
