/*
 * Runs at most one ReadMeasurementThread and reports on it, driven entirely by intents. The three
 * static helpers send read, stop and status-request actions through startService, and
 * onStartCommand handles each one in the order it arrives. mThread is the only state and outlives
 * a finished thread, so a later status request reports that thread's last status.
 */
package com.bratevik.mdplib.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import timber.log.Timber;

/**
 * Reads a sensor without a screen of its own: runs one {@link ReadMeasurementThread} at a time,
 * which answers with the "BLEbackgroundDone" broadcast, and tells the thread's status on request
 * with the "action_response_status" broadcast.
 */
public class BleBackgroundService2 extends Service {

    private static final String ACTION_READ = "action_read_measurement";
    private static final String ACTION_STOP = "action_stop_measurement";
    private static final String ACTION_REQUEST_STATUS = "action_request_status";
    private static final String EXTRA_MEASUREMENT_TYPE = "extra_measurement_type";

    private ReadMeasurementThread mThread;

    public static void readMeasurement(Context context, String measurementType) {
        context.startService(new Intent(context, BleBackgroundService2.class).setAction(ACTION_READ)
                .putExtra(EXTRA_MEASUREMENT_TYPE, measurementType));
    }

    public static void stopMeasurement(Context context) {
        context.startService(new Intent(context, BleBackgroundService2.class).setAction(ACTION_STOP));
    }

    public static void requestStatus(Context context) {
        context.startService(new Intent(context, BleBackgroundService2.class).setAction(ACTION_REQUEST_STATUS));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        Timber.i("onStartCommand " + action);
        if (ACTION_READ.equals(action)) {
            // A read that arrives while a thread is alive is dropped, not queued. A finished
            // thread, or none at all, is replaced by a new thread for the given type.
            if (mThread == null || !mThread.isAlive()) {
                // Created here, on the main thread, as its toast needs a looper.
                mThread = new ReadMeasurementThread(this, intent.getStringExtra(EXTRA_MEASUREMENT_TYPE));
                mThread.start();
            }
        } else if (ACTION_STOP.equals(action)) {
            if (mThread != null) {
                // This only asks the thread to stop: when it ends is up to the thread, and mThread
                // keeps pointing at it.
                mThread.interrupt();
            }
        } else if (ACTION_REQUEST_STATUS.equals(action)) {
            Intent status = new Intent("action_response_status");
            // 0 means no thread has been started in this service instance.
            status.putExtra("extra_status", mThread == null ? 0 : mThread.getStatus());
            // setPackage keeps the status broadcast inside this app.
            status.setPackage(getPackageName());
            sendBroadcast(status);
        }
        // If the process is killed, the system does not recreate the service until a new
        // startService call, so a running read is not resumed.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
