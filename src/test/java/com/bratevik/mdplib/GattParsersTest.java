/*
 * Feeds raw characteristic values through a real BluetoothLeService's GATT callback and checks the
 * text that each sensor type's parseMeasurement makes of the broadcast. received builds,
 * initialises and connects a new service, takes the newest GATT recorded for the address, and
 * fires onCharacteristicChanged with a notifying characteristic of the given UUID. It returns
 * EXTRA_DATA from the newest broadcast. Each test passes the template that parseMeasurement fills,
 * such as "xx F".
 */
package com.bratevik.mdplib;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Intent;

import com.bratevik.mdplib.gattattributes.BPGattAttributes;
import com.bratevik.mdplib.gattattributes.GlucoseGattAttributes;
import com.bratevik.mdplib.gattattributes.HRGattAttributes;
import com.bratevik.mdplib.gattattributes.SpO2GattAttributes;
import com.bratevik.mdplib.gattattributes.TemperatureGattAttributes;
import com.bratevik.mdplib.services.BluetoothLeService;
import com.bratevik.testing.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Each sensor's value as BluetoothLeService reports it and the screens parse it. */
@RunWith(RobolectricTestRunner.class)
public class GattParsersTest {

    /** The text that BluetoothLeService broadcasts when the sensor sends the value. */
    private static String received(String characteristic, byte[] value) {
        // A new service on each call, so each value is handled on a fresh connection; initialize
        // runs before connect.
        BluetoothLeService service = Robolectric.buildService(BluetoothLeService.class).create().get();
        service.initialize();
        service.connect("00:11:22:33:44:05");
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:05");
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        // Takes the newest GATT, the one that the connect just made opened.
        BluetoothGatt gatt = gatts.get(gatts.size() - 1);
        // Built directly rather than discovered, because the callback is handed the characteristic
        // as it is.
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(UUID.fromString(characteristic),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        c.setValue(value);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, c, value);
        List<Intent> sent = shadowOf(Host.app()).getBroadcastIntents();
        Intent data = sent.get(sent.size() - 1);
        // The action and MAC are checked so that an unrelated broadcast cannot be taken as the
        // reading.
        assertEquals(BluetoothLeService.ACTION_DATA_AVAILABLE, data.getAction());
        assertEquals("00:11:22:33:44:05", data.getStringExtra(BluetoothLeService.EXTRA_SENSOR_MAC));
        return data.getStringExtra(BluetoothLeService.EXTRA_DATA);
    }

    @Test
    public void temperatureInCelsiusIsGivenInFahrenheit() {
        // flags, mantissa -5 (three bytes), exponent 0, time stamp: -5 °C is 23 °F
        String text = received("00002a1c-0000-1000-8000-00805f9b34fb",
                new byte[]{0, (byte) 0xFB, (byte) 0xFF, (byte) 0xFF, 0, (byte) 0xE8, 0x07, 12, 24, 8, 15});
        // -5 × 9/5 + 32 = 23, written with one decimal and right-aligned in six characters before
        // the unit.
        assertEquals("  23.0 F", TemperatureGattAttributes.parseMeasurement(text, "xx F"));
    }

    @Test
    public void oximeterGivesHeartRateAndSpO2() {
        // two-byte fields high byte first: heart rate 0x01 0x04 = 260
        String text = received("0aad7ea0-0d60-11e2-8e3c-0002a5d5c51b", new byte[]{10, 0, 31, 1, 44, 0, 5, 96, 1, 4});
        // Both bytes count: 1 × 256 + 4 = 260, so a reading of only the last byte would give 4.
        assertEquals(" 260 BPM", HRGattAttributes.parseMeasurement(text, "xx BPM"));
        // The same broadcast text is parsed twice; SpO2 is the 96 that comes just before the
        // heart-rate pair.
        assertEquals("     96%", SpO2GattAttributes.parseMeasurement(text, "xx%"));
    }

    @Test
    public void bloodPressureRecordGivesBothPressures() {
        // flags (time stamp and pulse present), SFLOATs systolic 121, diastolic 79, MAP 93, time
        // stamp, pulse 64
        String text = received("00002a35-0000-1000-8000-00805f9b34fb", new byte[]{6, 121, 0, 79, 0, 93, 0,
                (byte) 0xE8, 0x07, 5, 1, 10, 30, 0, 64, 0});
        // One record gives both the pressures and the pulse, read from the same text by two
        // parsers.
        assertEquals("     121/    79 mmHg  ", BPGattAttributes.parseMeasurement(text, "xx mmHg"));
        assertEquals("   64 BPM", HRGattAttributes.parseMeasurement(text, "xx BPM"));
    }

    @Test
    public void glucoseRecordGivesItsConcentration() {
        // flags (time offset present), sequence, time, time offset, then 180 mg/dl as the short
        // float 180e-5 kg/l (0xB0B4), type and location
        String text = received("00002a18-0000-1000-8000-00805f9b34fb",
                new byte[]{1, 7, 0, (byte) 0xE8, 0x07, 5, 1, 10, 30, 0, 0, 0, (byte) 0xB4, (byte) 0xB0, 0x11});
        // The little-endian bytes B4 B0 make 0xB0B4: exponent 0xB is -5 and mantissa 0x0B4 is 180.
        // As 1 kg/l is 100000 mg/dl, 180e-5 kg/l is 180 mg/dl.
        assertEquals("      180 mg/dl", GlucoseGattAttributes.parseMeasurement(text, "xx mg/dl"));
    }
}
