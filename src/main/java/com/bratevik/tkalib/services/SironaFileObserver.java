/*
 * Watches the ShimmerPhysio directory on external storage and turns its file events into listener
 * calls. Every event goes to onAnyFileEvent. A finished write is also classified by file-name
 * suffix and reported with its absolute path. The callbacks run on the FileObserver's own thread,
 * not the caller's.
 */
package com.bratevik.tkalib.services;

import android.os.Environment;
import android.os.FileObserver;
import android.support.annotation.NonNull;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

import timber.log.Timber;

public class SironaFileObserver extends FileObserver {
    public static final File SHIMMER_PHYSIO_DIR = new File(Environment.getExternalStorageDirectory(), "ShimmerPhysio");
    public static final String SIRONA_FILES_PATH = SHIMMER_PHYSIO_DIR.getAbsolutePath();

    private final OnSironaFilesListener mListener;
    /**
     * Lets callers avoid starting the observer twice; startWatching sets it and stopWatching
     * clears it.
     */
    private AtomicBoolean mStarted = new AtomicBoolean(false);


    public SironaFileObserver(@NonNull OnSironaFilesListener listener) {
        super(SIRONA_FILES_PATH);
        mListener = listener;
    }

    @Override
    public void onEvent(int event, String path) {
        Timber.i("Event: " + event + ", Path: " + path);
        mListener.onAnyFileEvent(event, path);
        // Only CLOSE_WRITE marks a file as complete, and an event value can carry several flags,
        // hence the bit test.
        if ((FileObserver.CLOSE_WRITE & event) != 0) {
            //we consider that writing finished
            String absolutePath = new File(SHIMMER_PHYSIO_DIR, path).getAbsolutePath();
            // A name matching none of these suffixes gets only the generic callback.
            if (path.endsWith("Patient_Alarm.xml")) {
                mListener.onPatientAlarmReady(absolutePath);
            } else if (path.endsWith("Device_Alarm.xml")) {
                mListener.onDeviceAlarmReady(absolutePath);
            } else if (path.endsWith("ExerciseReport.xml")) {
                mListener.onExerciseReportReady(absolutePath);
            } else if (path.endsWith(".dat")) {
                mListener.onDatFileReady(absolutePath);
            }
        }

    }

    @Override
    public void startWatching() {
        super.startWatching();
        Timber.d("startWatching");
        mStarted.set(true);
    }

    @Override
    public void stopWatching() {
        super.stopWatching();
        Timber.d("stopWatching");
        mStarted.set(false);
    }

    public boolean isStarted() {
        return mStarted.get();
    }

    public interface OnSironaFilesListener {
        void onDeviceAlarmReady(String path);

        void onPatientAlarmReady(String path);

        void onExerciseReportReady(String path);

        void onDatFileReady(String path);

        void onAnyFileEvent(int event, String path);
    }
}
