/*
 * Runs a Bluetooth LE scan, extracts service UUIDs from each advertisement and reports a device
 * when one of its UUIDs maps to a known device for the configured measurement type. startScan and
 * stopScan drive the adapter and an optional one-shot timer; onLeScan passes results through
 * parseUuids and getAction, and mFoundAddresses stops later advertisements from an address already
 * reported from being reported again. Set the listener and timeout before startScan, since the
 * timeout is read only when a scan starts.
 */
package com.bratevik.mdplib.bluetooth;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.bratevik.mdplib.gattattributes.BPGattAttributes;
import com.bratevik.mdplib.gattattributes.GlucoseGattAttributes;
import com.bratevik.mdplib.gattattributes.HRGattAttributes;
import com.bratevik.mdplib.gattattributes.PebbleBeeGattAttributes;
import com.bratevik.mdplib.gattattributes.SpO2GattAttributes;
import com.bratevik.mdplib.gattattributes.TemperatureGattAttributes;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import timber.log.Timber;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class BleScanner {

    /**
     * onDeviceFound receives the matched service UUID and the characteristic UUID looked up for
     * it.
     */
    public interface OnBleScannerEventsListener {
        void onStartScan();
        void onStopScan();
        void onTimeout();
        void onDeviceFound(BluetoothDevice bluetoothDevice, int rssi, String uuid, String
                deviceCharsDataUuid);
    }

    /**
     * -1 means no timeout; any other value schedules a timer in startScan.
     */
    private long mTimeoutMillis = -1;
    private Timer mTimer;
    private final String mMeasurementType;
    private final BluetoothAdapter mBluetoothAdapter;
    /**
     * Never cleared, so each address is reported at most once for the life of this scanner, even
     * across several scans.
     */
    private final HashSet<String> mFoundAddresses = new HashSet<>();
    private OnBleScannerEventsListener mListener;

    /*
     * The measurement type is matched against:
     * Heart Rate, Glucose, SpO2, Temperature, Systolic, PebbleBee
     */
    public BleScanner(String measurementType) {
        Timber.i("BleScanner created");
        // Matched by substring in getAction, so a type such as "Blood Pressure Systolic" selects
        // the Systolic tables.
        mMeasurementType = measurementType;
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    public void startScan() {
        Timber.i("startScan");
        if (mListener != null)
            mListener.onStartScan();

        mBluetoothAdapter.startLeScan(mLeScanCallback);

        // The previous timer is cancelled so repeated startScan calls leave only one pending
        // timeout.
        if (mTimeoutMillis != -1) {
            if (mTimer != null)
                mTimer.cancel();
            mTimer = new Timer();
            // The task runs on the Timer's own thread, so onTimeout and onStopScan reach the
            // listener off the main thread.
            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    Timber.i("BleScanner timeout");
                    if (mListener != null)
                        mListener.onTimeout();
                    // stopScan cancels this same timer from inside its task, which Timer allows,
                    // and clears mTimer.
                    stopScan();
                }
            }, mTimeoutMillis);
        }
    }

    public void stopScan() {
        Timber.i("stopScan");
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }

        // The listener is notified even when no scan was running.
        if (mListener != null)
            mListener.onStopScan();

        mBluetoothAdapter.stopLeScan(mLeScanCallback);
    }

    public void setListener(OnBleScannerEventsListener listener) {
        mListener = listener;
    }

    public void setTimeoutMillis(long timeoutMillis) {
        this.mTimeoutMillis = timeoutMillis;
    }

    private final BluetoothAdapter.LeScanCallback mLeScanCallback =
            new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(final BluetoothDevice device, final int rssi, final byte[]
                        scanRecord) {
                    // Hex dump for logging only, two digits per byte, e.g. byte -1 becomes "ff".
                    StringBuilder sb = new StringBuilder(scanRecord.length * 2);
                    for (byte b : scanRecord)
                        sb.append(String.format("%02x", b & 0xff));

                    Timber.i("LeScan callback scan record: " + sb);

                    List<UUID> uuids = parseUuids(scanRecord);
                    for (UUID u : uuids) {
                        String address = device.getAddress();
                        String uuid = u.toString();
                        Action action = getAction(uuid);

                        // Only the first matching UUID of an advertisement is reported; the break
                        // skips the rest.
                        if (isCompatible(action) && !isAlreadyFound(address)) {
                            mFoundAddresses.add(address);

                            if (mListener != null)
                                mListener.onDeviceFound(device, rssi, uuid, action.charUuid);
                            break;
                        }
                    }
                }
            };

    // Filters a list of advertising UUIDs from raw advertising data.
    private List<UUID> parseUuids(final byte[] advertisedData) {
        List<UUID> uuids = new ArrayList<>();
        ByteBuffer buffer = ByteBuffer.wrap(advertisedData).order(ByteOrder.LITTLE_ENDIAN);
        int length;
        byte type;
        // Each structure is a length byte, a type byte and length minus one data bytes; the loop
        // needs more than two bytes left to proceed.
        while (buffer.remaining() > 2) {
            length = buffer.get() & 0xff;
            // A zero length marks the padding that fills the rest of the record.
            if (length == 0) break;
            // A structure claiming more bytes than remain is cut short, so parsing stops and keeps
            // the UUIDs found so far.
            if (length > buffer.remaining()) break;

            type = buffer.get(); // length includes the type field
            // Example: length 3 read at position 0 leaves position 2 after the type, so end = 2 +
            // 3 - 1 = 4, just past the two data bytes.
            int end = buffer.position() + length - 1;
            switch (type) {
                case 0x02: // Partial list of 16-bit UUIDs
                case 0x03: // Complete list of 16-bit UUIDs
                    while (end - buffer.position() >= 2) {
                        // Reads a little-endian 16-bit value into the Bluetooth base UUID, e.g.
                        // bytes 0d 18 give 0000180d-0000-1000-8000-00805f9b34fb; %x prints a
                        // negative short as its unsigned 16-bit value, so high values still format
                        // correctly.
                        uuids.add(UUID.fromString(String.format(
                                "%08x-0000-1000-8000-00805f9b34fb", buffer.getShort())
                        ));
                    }
                    break;
                case 0x06: // Partial list of 128-bit UUIDs
                case 0x07: // Complete list of 128-bit UUIDs
                    while (end - buffer.position() >= 16) {
                        // 128-bit UUIDs are stored least significant byte first, so the first
                        // eight bytes form the low half and the next eight the high half.
                        long lsb = buffer.getLong();
                        long msb = buffer.getLong();
                        uuids.add(new UUID(msb, lsb));
                    }
                    break;
                default:
                    break;
            }
            // Jumping to end skips any leftover bytes of this structure and the whole body of
            // types not handled above.
            buffer.position(end);
        }
        return uuids;
    }

    private boolean isCompatible(Action action) {
        return (action != null);
    }

    /**
     * The first branch whose name the measurement type contains wins; returns null when no branch
     * matches or the UUID lookup gives "unknown".
     */
    @Nullable private Action getAction(@NonNull String uuid) {
        String actionName = "unknown";
        String charUuid = "";

        if (mMeasurementType.contains("Heart Rate")) {
            actionName = HRGattAttributes.getDevice(uuid, "unknown");
            charUuid = HRGattAttributes.getAction(actionName, "unknown");
        } else if (mMeasurementType.contains("Glucose")) {
            actionName = GlucoseGattAttributes.getDevice(uuid, "unknown");
            charUuid = GlucoseGattAttributes.getAction(actionName, "unknown");
        } else if (mMeasurementType.contains("SpO2")) {
            actionName = SpO2GattAttributes.getDevice(uuid, "unknown");
            charUuid = SpO2GattAttributes.getAction(actionName, "unknown");
        } else if (mMeasurementType.contains("Temperature")) {
            actionName = TemperatureGattAttributes.getDevice(uuid, "unknown");
            charUuid = TemperatureGattAttributes.getAction(actionName, "unknown");
        } else if (mMeasurementType.contains("Systolic")) {
            actionName = BPGattAttributes.getDevice(uuid, "unknown");
            charUuid = BPGattAttributes.getAction(actionName, "unknown");
        } else if (mMeasurementType.contains("PebbleBee")) {
            actionName = PebbleBeeGattAttributes.getDevice(uuid, "unknown");
            charUuid = PebbleBeeGattAttributes.getAction(actionName, "unknown");
        }

        return (actionName.equals("unknown") ? null : new Action(actionName, charUuid));
    }

    private boolean isAlreadyFound(String address) {
        return mFoundAddresses.contains(address);
    }

    /**
     * Pairs the device name found for a UUID with the characteristic UUID reported to the
     * listener.
     */
    private static class Action {
        final String actionName;
        final String charUuid;

        public Action(String actionName, String charUuid) {
            this.actionName = actionName;
            this.charUuid = charUuid;
        }
    }
}
