/*
 * Tests Get, which reads through BleBackgroundService2's thread instead of a chooser screen. A
 * pulse read must fill the field and re-enable Submit. Leaving the screen must end the read and
 * stop the LE scan, and a scan that finds no sensor must end with a toast after about a minute. A
 * glucose value that gives no reading must be reported with type "0" and not filled in, while a
 * standard glucose record fills the field. getAndScan starts a read and waits for the scanning
 * toast, awaitReadEnded polls status broadcasts, and resultTypes lists the MTYPE of each done
 * broadcast in order.
 */
package com.bratevik.mdplib;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.bratevik.mdplib.services.BleBackgroundService2;
import com.bratevik.mdplib.ui.MainActivity;
import com.bratevik.testing.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 3: Get reads the sensor through BleBackgroundService2's thread (the app's config.json has
 * config received and sensor auto-selecting on), and the thread's good/failed reading decision.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class SilentReadTest extends MdpTestBase {
    /**
     * The standard Glucose service, used by the second meter so that its record is recognised.
     */
    private static final String GLUCOSE_SERVICE = "00001808-0000-1000-8000-00805f9b34fb";

    private static String text(MainActivity plugin, int id) {
        return ((TextView) plugin.findViewById(id)).getText().toString();
    }

    /** Clicks Get and waits until the thread scans, which it tells every five seconds. */
    private void getAndScan(MainActivity plugin) throws Exception {
        plugin.findViewById(R.id.btn_get).performClick();
        // Runs the service that Get started so its thread begins; Submit stays disabled while
        // reading.
        Host.runStartedServices();
        assertFalse(plugin.findViewById(R.id.btn_submit).isEnabled());
        // The scanning toast follows the main looper's clock, so the clock is moved on five
        // seconds before waiting for it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Host.await(() -> "Scanning for Device for 1 minute".equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Waits until the background read has ended, asking for its status as the screen does. */
    private static void awaitReadEnded() {
        Host.await(() -> {
            // Asks for a fresh status on each poll and runs the service so that it answers.
            BleBackgroundService2.requestStatus(Host.app());
            try {
                Host.runStartedServices();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            List<Intent> status = shadowOf(Host.app()).getBroadcastIntents().stream()
                    .filter(i -> "action_response_status".equals(i.getAction())).collect(Collectors.toList());
            // Only the newest status counts, and a value above 1 is taken as the read having
            // ended; a missing extra reads as 0 and keeps waiting.
            return status.get(status.size() - 1).getIntExtra("extra_status", 0) > 1;
        });
    }

    private static List<String> resultTypes() {
        // Kept in broadcast order, so the first read's type comes before the second's.
        return shadowOf(Host.app()).getBroadcastIntents().stream().filter(i -> "BLEbackgroundDone".equals(i.getAction()))
                .map(i -> i.getStringExtra("MTYPE")).collect(Collectors.toList());
    }

    @Test
    public void getReadsTheSensorInTheBackground() throws Exception {
        MainActivity plugin = startPlugin("com.bratevik.category.PULSE");
        // The app's config turns auto-selecting on, so Read is hidden and Get is used.
        assertEquals(View.GONE, plugin.findViewById(R.id.btn_read).getVisibility());
        Sensor oximeter = new Sensor("00:11:22:33:44:02", "Oxi", "46a970e0-0d5f-11e2-8b5e-0002a5d5c51b",
                "0aad7ea0-0d60-11e2-8e3c-0002a5d5c51b", BluetoothGattCharacteristic.PROPERTY_NOTIFY);

        getAndScan(plugin);
        advertise(oximeter, -55);
        oximeter.acceptConnection();
        // length, status, voltage, PAI, seconds, SpO2 97 %, heart rate 72
        oximeter.send(new byte[]{10, 0, 31, 1, 44, 0, 5, 97, 0, 72});
        // The thread fills the field off the test thread, so the test waits for the text instead
        // of checking it at once.
        Host.await(() -> "72".equals(text(plugin, R.id.etext_pulse)));
        assertTrue(plugin.findViewById(R.id.btn_submit).isEnabled());
    }

    @Test
    public void leavingTheScreenStopsTheReadAndNoSensorIsReported() throws Exception {
        MainActivity plugin = startPlugin("com.bratevik.category.PULSE");
        getAndScan(plugin);
        // this.plugin is the controller, and pausing it is how the screen is left; the local
        // plugin is only the activity.
        this.plugin.pause();
        Host.runStartedServices();
        awaitReadEnded();
        // An empty list of LE scan callbacks shows that the scan was stopped.
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
        this.plugin.resume();
        Host.runStartedServices();
        // Submit is enabled again after resuming, once the read has ended.
        assertTrue(plugin.findViewById(R.id.btn_submit).isEnabled());

        getAndScan(plugin);
        // The scan runs on real time, not on the looper's clock, so this waits against the wall
        // clock with fifteen seconds' margin.
        long end = System.currentTimeMillis() + 75_000;  // the thread scans for one minute
        while (!"No device detected during scan.".equals(ShadowToast.getTextOfLatestToast()) && System.currentTimeMillis() < end) {
            // Idles the looper on each pass so the toast can be posted; the loop ends on the toast
            // or the deadline, and the assertion after it decides.
            idle();
            Thread.sleep(100);
        }
        assertEquals("No device detected during scan.", ShadowToast.getTextOfLatestToast());
        assertTrue(plugin.findViewById(R.id.btn_submit).isEnabled());
    }

    @Test
    public void aReadingWithoutValueIsReportedAndNotFilledIn() throws Exception {
        MainActivity plugin = startPlugin("com.bratevik.category.GLUCOSE");
        // Neither the service nor the characteristic is a standard glucose one.
        Sensor meter = new Sensor("00:11:22:33:44:03", "D40d", "00001523-1212-efde-1523-785feabcd123",
                "00001524-1212-efde-1523-785feabcd123", BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        getAndScan(plugin);
        advertise(meter, -70);
        meter.acceptConnection();
        // This two-byte value gives no reading: the toast shows the unfilled template, the field
        // stays empty and one done broadcast carries type "0".
        meter.send(new byte[]{1, 2});
        Host.await(() -> "xx mg/dl".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", text(plugin, R.id.etext_glucose));
        assertEquals(List.of("0"), resultTypes());
        // Waits for the first read to end so that the next Get starts a new one.
        awaitReadEnded();

        Sensor foracare = new Sensor("00:11:22:33:44:04", "Fora", GLUCOSE_SERVICE,
                "00002a18-0000-1000-8000-00805f9b34fb", BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        // Adds a second, indicating and writable characteristic to the same service, next to the
        // measurement.
        Sensor.characteristic(foracare.service, "00002a52-0000-1000-8000-00805f9b34fb",
                BluetoothGattCharacteristic.PROPERTY_INDICATE | BluetoothGattCharacteristic.PROPERTY_WRITE);
        getAndScan(plugin);
        advertise(foracare, -70);
        foracare.acceptConnection();
        // flags (time offset present), sequence, 2024-05-01 10:30, time offset, then glucose
        // 300 mg/dl as the short float 300e-5 kg/l (0xB12C) at offset 12, type and location
        foracare.send(new byte[]{1, 1, 0, (byte) 0xE8, 0x07, 5, 1, 10, 30, 0, 0, 0, 0x2C, (byte) 0xB1, 0x11});
        // 0xB12C has exponent 0xB, which is -5, and mantissa 0x12C, which is 300, so 300 mg/dl is
        // shown with one decimal as "300.0".
        Host.await(() -> "300.0".equals(text(plugin, R.id.etext_glucose)));
        // The second read appends its own done broadcast, with type "5", after the first's "0".
        assertEquals(List.of("0", "5"), resultTypes());
    }
}
