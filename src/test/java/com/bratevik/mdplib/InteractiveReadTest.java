/*
 * Drives Read through DeviceChooserActivity while two fake sensors advertise. Only the
 * thermometer, which matches the temperature category, must be listed, and tapping it, connecting
 * and sending a value fills the field in Fahrenheit. A second read in which the sensor never
 * connects must time out with a toast and leave the field empty. The chooser steps run inside
 * chooseDevice, which pauses the plug-in and then hands it the chooser's result.
 */
package com.bratevik.mdplib;

import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.bratevik.mdplib.ui.MainActivity;
import com.bratevik.mdplib.utils.PrefsUtil;
import com.bratevik.testing.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Job 2: Read lists the sensors of the type, connects to the one tapped and fills the field. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class InteractiveReadTest extends MdpTestBase {

    @Test
    public void readFillsTheFieldFromTheTappedSensor() throws Exception {
        // With no config received, Read is shown and Get is hidden.
        PrefsUtil.setConfigReceived(false);
        MainActivity plugin = startPlugin("com.bratevik.category.TEMPERATURE");
        assertEquals(View.GONE, plugin.findViewById(R.id.btn_get).getVisibility());
        Sensor thermometer = new Sensor("00:11:22:33:44:01", "Thermo", "00001809-0000-1000-8000-00805f9b34fb",
                "00002a1c-0000-1000-8000-00805f9b34fb", BluetoothGattCharacteristic.PROPERTY_INDICATE);
        Sensor oximeter = new Sensor("00:11:22:33:44:02", "Oxi", "46a970e0-0d5f-11e2-8b5e-0002a5d5c51b",
                "0aad7ea0-0d60-11e2-8e3c-0002a5d5c51b", BluetoothGattCharacteristic.PROPERTY_NOTIFY);

        plugin.findViewById(R.id.btn_read).performClick();
        chooseDevice(chooser -> {
            // The oximeter advertises first and with the stronger signal, yet it must not be
            // listed, because its service does not match.
            advertise(oximeter, -50);
            advertise(thermometer, -60);
            ListView list = chooser.findViewById(android.R.id.list);
            // Scan results reach the list asynchronously, so the test waits for exactly one row.
            Host.await(() -> list.getChildCount() == 1);
            View row = list.getChildAt(0);
            assertEquals("Thermo", text(row, R.id.device_name));
            assertEquals("00:11:22:33:44:01", text(row, R.id.device_address));
            assertEquals("rssi: -60", text(row, R.id.device_rssi));
            shadowOf(list).performItemClick(0);
            thermometer.acceptConnection();
            // 37.0 °C: flags, mantissa 370, exponent -1, time stamp
            thermometer.send(new byte[]{0, 0x72, 0x01, 0, (byte) 0xFF, (byte) 0xE8, 0x07, 5, 1, 10, 30});
        });
        // 37.0 °C × 9/5 + 32 = 98.6 °F.
        assertEquals("98.6", ((TextView) plugin.findViewById(R.id.etext_temperature)).getText().toString());

        plugin.findViewById(R.id.btn_read).performClick();
        chooseDevice(chooser -> {
            advertise(thermometer, -60);
            ListView list = chooser.findViewById(android.R.id.list);
            Host.await(() -> list.getChildCount() == 1);
            shadowOf(list).performItemClick(0);
            // No connection is accepted this time; the clock is moved on by the configured read
            // timeout so that the chooser gives up.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(PrefsUtil.getReadTimeout(chooser)));
        });
        assertEquals(app.getString(R.string.msg_reading_timeout_expired), ShadowToast.getTextOfLatestToast());
        // The field that held 98.6 ends empty after the timed-out read.
        assertEquals("", ((TextView) plugin.findViewById(R.id.etext_temperature)).getText().toString());
    }
}
