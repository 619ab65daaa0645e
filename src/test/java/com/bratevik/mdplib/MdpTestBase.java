package com.bratevik.mdplib;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.bratevik.cpmapiservice.CpmTestBase;
import com.bratevik.cpmapiservice.activities.SensorProviderChooserActivity;
import com.bratevik.mdplib.services.BluetoothLeService;
import com.bratevik.mdplib.ui.DeviceChooserActivity;
import com.bratevik.mdplib.ui.MainActivity;
import com.bratevik.testing.Host;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

/**
 * The plug-in started as the care app starts it, through the CPM service's chooser, and the host's
 * part: a BLE-capable device with Bluetooth on, the bound and started services, and the sensors.
 */
public abstract class MdpTestBase extends CpmTestBase {
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    protected SensorProviderChooserActivity chooser;
    protected ActivityController<MainActivity> plugin;
    private Intent pluginIntent;

    @Before
    public void bluetoothDevice() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BluetoothLeService service = Robolectric.buildService(BluetoothLeService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BluetoothLeService.class), service.onBind(null));
    }

    @After
    public void leavePlugin() throws Exception {
        if (plugin != null && !plugin.get().isFinishing()) {
            plugin.pause();
            Host.runStartedServices();
        }
    }

    /** Starts the chooser for the categories, as the care app does, and the plug-in it picks. */
    protected MainActivity startPlugin(String category, String... more) throws Exception {
        chooser = startChooser(category, null, null, more);
        plugin = startProvider(chooser, MainActivity.class).setup();
        pluginIntent = shadowOf(chooser).getNextStartedActivityForResult().intent;
        Host.runStartedServices();
        return plugin.get();
    }

    /** Hands the plug-in's result to the chooser, as the system does when the plug-in finishes. */
    protected void returnToChooser() {
        ShadowActivity shadow = shadowOf(plugin.get());
        shadowOf(chooser).receiveResult(pluginIntent, shadow.getResultCode(), shadow.getResultIntent());
    }

    /**
     * Runs the device chooser that the plug-in started, until it finishes, then hands its result
     * to the plug-in, which is paused meanwhile.
     */
    protected void chooseDevice(DeviceChooserPart part) throws Exception {
        ShadowActivity.IntentForResult started = shadowOf(plugin.get()).getNextStartedActivityForResult();
        plugin.pause();
        Host.runStartedServices();
        ActivityController<DeviceChooserActivity> device = Robolectric.buildActivity(DeviceChooserActivity.class, started.intent).setup();
        part.run(device.get());
        // The chooser finishes two seconds after the reading, so the main looper's clock runs on.
        Host.await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return device.get().isFinishing();
        });
        device.pause().stop().destroy();
        idle();
        shadowOf(plugin.get()).receiveResult(started.intent, shadowOf(device.get()).getResultCode(), shadowOf(device.get()).getResultIntent());
        plugin.resume();
        Host.runStartedServices();
    }

    protected interface DeviceChooserPart {
        void run(DeviceChooserActivity chooser) throws Exception;
    }

    /** Advertising data with one complete list of 128-bit service UUIDs. */
    protected static byte[] advertising(String service) {
        UUID uuid = UUID.fromString(service);
        return ByteBuffer.allocate(18).order(ByteOrder.LITTLE_ENDIAN).put((byte) 17).put((byte) 7)
                .putLong(uuid.getLeastSignificantBits()).putLong(uuid.getMostSignificantBits()).array();
    }

    /** Advertises a sensor to the app's LE scan, as the device does. */
    protected static void advertise(Sensor sensor, int rssi) {
        Host.await(() -> !shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).getSingleLeScanCallback()
                .onLeScan(sensor.device, rssi, advertising(sensor.service.getUuid().toString()));
    }

    /** A BLE sensor with one service and its measurement characteristic, played by the host. */
    protected static class Sensor {
        final BluetoothDevice device;
        final BluetoothGattService service;
        final BluetoothGattCharacteristic characteristic;
        BluetoothGatt gatt;

        Sensor(String address, String name, String service, String characteristic, int properties) {
            device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
            shadowOf(device).setName(name);
            this.service = new BluetoothGattService(UUID.fromString(service), BluetoothGattService.SERVICE_TYPE_PRIMARY);
            this.characteristic = characteristic(this.service, characteristic, properties);
            shadowOf(device).setGattConnectionInterceptor(gatt -> shadowOf(gatt).addDiscoverableService(this.service));
        }

        static BluetoothGattCharacteristic characteristic(BluetoothGattService service, String uuid, int properties) {
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.fromString(uuid), properties,
                    BluetoothGattCharacteristic.PERMISSION_READ);
            characteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(characteristic);
            return characteristic;
        }

        /** Accepts the app's connection once it asks for one. */
        void acceptConnection() {
            Host.await(() -> !shadowOf(device).getBluetoothGatts().isEmpty());
            gatt = shadowOf(device).getBluetoothGatts().get(shadowOf(device).getBluetoothGatts().size() - 1);
            shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        }

        /** Sends the value once the app has subscribed to the characteristic. */
        void send(byte[] value) {
            BluetoothGattDescriptor config = characteristic.getDescriptor(CLIENT_CONFIG);
            Host.await(() -> config.getValue() != null);
            characteristic.setValue(value);
            shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic, value);
        }
    }
}
