/*
 * Gathers the report files the Sirona app writes into a watched directory, parses them into one
 * Tka measurement and sends it through MeasurementsSender, then resumes CDP, kills the Sirona app
 * and stops itself. ACTION_START_WATCHER starts the SironaFileObserver, goes foreground and arms a
 * timeout. The observer's callbacks come back in as startService intents, and onStartCommand posts
 * a parse task for each to one HandlerThread, so the collected state is changed only on that
 * thread. Sending happens once the exercise report is in and every .dat file it names has been
 * read, or when a timeout fires.
 */
package com.bratevik.tkalib.services;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.bratevik.cpm.lib.MeasurementsDataHelper;
import com.bratevik.cpm.lib.MeasurementsSender;
import com.bratevik.cpm.lib.model.ProviderMeasurements;
import com.bratevik.cpm.lib.model.Tka;
import com.bratevik.cpm.lib.model.tka.DeviceAlarmReport;
import com.bratevik.cpm.lib.model.tka.ExerciseReport;
import com.bratevik.cpm.lib.model.tka.PatientAlarmReport;
import com.bratevik.cpm.lib.model.tka.Set;
import com.bratevik.libcommon.utils.CDPUtils;
import com.bratevik.tkalib.R;
import com.bratevik.tkalib.utils.RootUtils;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

import timber.log.Timber;

public class FileWatcherService extends Service {
    /**
     * 5 * 60 * 1000 = 300000 ms, five minutes.
     */
    private static final long DAT_FILES_TIMEOUT = 5 * 60 * 1000;

    public static final String ACTION_PATIENT_ALARM_READY = "action_patient_alarm_ready";
    public static final String ACTION_DEVICE_ALARM_READY = "action_device_alarm_ready";
    public static final String ACTION_EXERCISE_REPORT_READY = "action_exercise_report_ready";
    public static final String ACTION_DAT_FILE_READY = "action_dat_file_ready";
    public static final String ACTION_START_WATCHER = "action_start_watcher";
    public static final String ACTION_STOP_WATCHER = "action_stop_watcher";

    public static final String EXTRA_FILE_PATH = "extra_file_path";
    public static final String EXTRA_PATIENT_TOKEN = "extra_patient_token";

    private Handler mHandler;
    private HandlerThread mHandlerThread;
    private SironaFileObserver mFileObserver;
    private String mPatientToken;

    /**
     * Every .dat file read so far, keyed by bare file name, including ones that arrive before the
     * exercise report says which are wanted.
     */
    private HashMap<String, String> mDatFiles;
    /**
     * File names of the form "<logFileName>.dat" taken from the exercise report's sets; its size
     * is the number of dat files the send waits for.
     */
    private HashSet<String> mExpectedDatFiles;
    /**
     * Set once an exercise report task has run, even if parsing failed; no send is attempted
     * before it.
     */
    private boolean mGotExerciseReport;

    private Tka mTkaMeasurement = new Tka();

    /**
     * Each callback runs on the observer's thread and only forwards the path as a startService
     * intent, so the work moves to onStartCommand and then to the handler thread.
     */
    private SironaFileObserver.OnSironaFilesListener mListener = new SironaFileObserver.OnSironaFilesListener() {
        @Override
        public void onDeviceAlarmReady(String path) {
            Timber.d("onDeviceAlarmReady " + path);
            deviceAlarmReady(FileWatcherService.this, path);
        }

        @Override
        public void onPatientAlarmReady(String path) {
            Timber.d("onPatientAlarmReady " + path);
            patientAlarmReady(FileWatcherService.this, path);
        }

        @Override
        public void onExerciseReportReady(String path) {
            Timber.d("onExerciseReportReady " + path);
            exerciseReportReady(FileWatcherService.this, path);
        }

        @Override
        public void onDatFileReady(String path) {
            Timber.d("onDatFileReady " + path);
            datFileReady(FileWatcherService.this, path);
        }

        @Override
        public void onAnyFileEvent(int event, String path) {
            //some file was touched
            mHandler.removeCallbacks(mTimeoutRunnable);
            mHandler.postDelayed(mTimeoutRunnable, DAT_FILES_TIMEOUT);
        }
    };


    private Runnable mTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            forceSendTkaMeasurement();
        }
    };

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Started-only service; binding is not supported.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Timber.d("onCreate");

        mHandlerThread = new HandlerThread(FileWatcherService.class.getSimpleName());
        mHandlerThread.start();
        // Parse tasks and timeouts run one after another on this thread's looper, which is the
        // only thread that touches the collected maps, flag and measurement.
        mHandler = new Handler(mHandlerThread.getLooper());
        mFileObserver = new SironaFileObserver(mListener);

        mDatFiles = new HashMap<>();
        mExpectedDatFiles = new HashSet<>();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        Timber.d("onStartCommand " + action);
        if (action.equals(ACTION_START_WATCHER)) {
            // Repeated start actions while watching are ignored, so the token and the first
            // timeout are set only once.
            if (!mFileObserver.isStarted()) {
                mFileObserver.startWatching();
                // Paired with resumeCDP on the stop action or when the measurement is sent.
                CDPUtils.pauseCDP(this);
                //we are running this service as foreground so it wont be killed in case of low memory
                Notification.Builder notificationBuilder = new Notification.Builder(this);
                notificationBuilder
                        .setOngoing(true)
                        .setPriority(Notification.PRIORITY_MIN)
                        .setContentTitle("TKADP")
                        .setContentText("TKA Data Provider is waiting for Sirona data")
                        .setSmallIcon(R.drawable.ic_launcher)
                ;
                startForeground(1045, notificationBuilder.build());
                // Null when start() was given an empty token, because the extra is then left out.
                mPatientToken = intent.getStringExtra(EXTRA_PATIENT_TOKEN);

                // Ends the session after five minutes even if no file ever appears.
                mHandler.postDelayed(mTimeoutRunnable, DAT_FILES_TIMEOUT);
            }
        } else if (action.equals(ACTION_STOP_WATCHER)) {
            // Resumes only when watching had begun, so a stop without a prior start does not
            // resume CDP that was never paused.
            if (mFileObserver.isStarted()) {
                CDPUtils.resumeCDP(this);
            }
            mFileObserver.stopWatching();
            stopSelf();
        } else if (action.equals(ACTION_DEVICE_ALARM_READY)) {
            // Parsing is posted to the handler thread so file reads stay off the main thread and
            // run in arrival order with the other tasks.
            final String path = intent.getStringExtra(EXTRA_FILE_PATH);
            mHandler.post(new OnDeviceAlarmReady(path, DeviceAlarmReport.class));
        } else if (action.equals(ACTION_PATIENT_ALARM_READY)) {
            final String path = intent.getStringExtra(EXTRA_FILE_PATH);
            mHandler.post(new OnPatientAlarmReady(path, PatientAlarmReport.class));
        } else if (action.equals(ACTION_EXERCISE_REPORT_READY)) {
            final String path = intent.getStringExtra(EXTRA_FILE_PATH);
            mHandler.post(new OnExerciseReportReady(path, ExerciseReport.class));
        } else if (action.equals(ACTION_DAT_FILE_READY)) {
            final String path = intent.getStringExtra(EXTRA_FILE_PATH);
            mHandler.post(new OnSironaDatFileReady(path));
        }

        // The service is not recreated after its process is killed, and anything collected in
        // memory is lost.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Timber.d("onDestroy");
        mFileObserver.stopWatching();
        // Drops pending parse tasks and timeouts so none run after destruction; quitSafely,
        // available from API 18, lets messages already due finish, while quit discards them.
        mHandler.removeCallbacksAndMessages(null);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2)
            mHandlerThread.quitSafely();
        else
            mHandlerThread.quit();
    }

    private void checkAndSendTkaMeasurement() {
        // Only expected names are ever put into the measurement's dat map, so equal sizes mean all
        // have arrived: a report naming A and B expects {A.dat, B.dat}, size 1 after A.dat is not
        // enough, and size 2 after B.dat sends.
        if (mGotExerciseReport && (mTkaMeasurement.getDatFiles().size() == mExpectedDatFiles.size())) {
            Timber.d("measurement can be sent");
            forceSendTkaMeasurement();
        } else {
            Timber.d("measurement can't be sent");
        }
    }

    /**
     * Sends only if some part was collected, but ends the session either way. It runs on the
     * handler thread, reached from the timeouts or from checkAndSendTkaMeasurement.
     */
    private void forceSendTkaMeasurement() {
        HashMap<String, String> datFiles = mTkaMeasurement.getDatFiles();
        if ((datFiles != null && datFiles.size() > 0) ||
                mTkaMeasurement.getDeviceAlarmReport() != null ||
                mTkaMeasurement.getExerciseReport() != null ||
                mTkaMeasurement.getPatientAlarmReport() != null) {

            // The measurement's time is the moment of sending, not when the files were written.
            mTkaMeasurement.setTime(System.currentTimeMillis());
            MeasurementsDataHelper dataHelper = new MeasurementsDataHelper();
            ArrayList<Tka> tkas = new ArrayList<>();
            tkas.add(mTkaMeasurement);
            dataHelper.putTka(new ProviderMeasurements<>(tkas));
            dataHelper.putPatientToken(mPatientToken);
            MeasurementsSender.sendMeasurements(this, dataHelper);
            Timber.d("TKA measurement sent to CPM");
        } else {
            Timber.d("TKA measurement did not sent. No valuable data");
        }

        CDPUtils.resumeCDP(this);
        killSironaApplication();

        // stopSelf leads to onDestroy, which clears whatever is still queued on the handler.
        stopSelf();
    }

    /**
     * Asks ActivityManager to kill the package's background processes, waits one second, then
     * falls back to RootUtils.killApp if a running process still lists the package. The sleep
     * blocks the handler thread for that second.
     */
    private void killSironaApplication() {
        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        activityManager.killBackgroundProcesses("com.shimmerresearch.sironalite");
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager.getRunningAppProcesses();
        if (procInfos != null) {
            for (ActivityManager.RunningAppProcessInfo olpl : procInfos) {
                String[] pkgList = olpl.pkgList;
                if (pkgList != null) {
                    for (String pkg : pkgList) {
                        if (pkg.equals("com.shimmerresearch.sironalite")) {
                            try {
                                RootUtils.killApp("com.shimmerresearch.sironalite");
                                // break leaves only the inner loop, so each other process that
                                // lists the package gets its own killApp call.
                                break;
                            } catch (IOException | InterruptedException e) {
                                Timber.e(e, "Can't kill sirona applicaation");
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The token extra is added only when non-empty.
     */
    public static void start(final Context context, @Nullable final String patientToken) {
        Intent intent = new Intent(ACTION_START_WATCHER);
        intent.setClass(context, FileWatcherService.class);
        if (!TextUtils.isEmpty(patientToken)) {
            intent.putExtra(EXTRA_PATIENT_TOKEN, patientToken);
        }
        context.startService(intent);
    }

    /**
     * Delivered through startService, so if the service was not running it is created just to
     * handle the stop.
     */
    public static void stop(final Context context) {
        Intent intent = new Intent(ACTION_STOP_WATCHER);
        intent.setClass(context, FileWatcherService.class);
        context.startService(intent);
    }

    /**
     * These four helpers are what the observer listener calls; each wraps a path in the matching
     * action for onStartCommand.
     */
    public static void deviceAlarmReady(final Context context, final String path) {
        Intent intent = new Intent(ACTION_DEVICE_ALARM_READY);
        intent.putExtra(EXTRA_FILE_PATH, path);
        intent.setClass(context, FileWatcherService.class);
        context.startService(intent);
    }

    public static void patientAlarmReady(final Context context, final String path) {
        Intent intent = new Intent(ACTION_PATIENT_ALARM_READY);
        intent.putExtra(EXTRA_FILE_PATH, path);
        intent.setClass(context, FileWatcherService.class);
        context.startService(intent);
    }

    public static void exerciseReportReady(final Context context, final String path) {
        Intent intent = new Intent(ACTION_EXERCISE_REPORT_READY);
        intent.putExtra(EXTRA_FILE_PATH, path);
        intent.setClass(context, FileWatcherService.class);
        context.startService(intent);
    }

    public static void datFileReady(final Context context, final String path) {
        Intent intent = new Intent(ACTION_DAT_FILE_READY);
        intent.putExtra(EXTRA_FILE_PATH, path);
        intent.setClass(context, FileWatcherService.class);
        context.startService(intent);
    }

    /**
     * Base for the XML report tasks: parseFile reads mPath into mClass with Simple XML's
     * Persister, and on any exception, such as a missing or malformed file, it logs and returns
     * null.
     */
    private abstract class OnSironaOutputReady<T> implements Runnable {
        private String mPath;
        private Class<T> mClass;

        private OnSironaOutputReady(String path, Class<T> clazz) {
            mPath = path;
            mClass = clazz;
        }

        protected T parseFile() {
            Serializer serializer = new Persister();
            File source = new File(mPath);
            T output = null;
            try {
                output = serializer.read(mClass, source);
                Timber.d(output.toString());
            } catch (Exception e) {
                Timber.e(e, e.getMessage());
            }
            return output;
        }
    }

    private class OnDeviceAlarmReady extends OnSironaOutputReady<DeviceAlarmReport> {
        private OnDeviceAlarmReady(String path, Class<DeviceAlarmReport> clazz) {
            super(path, clazz);
        }

        @Override
        public void run() {
            DeviceAlarmReport output = parseFile();
            // A later file of the same kind replaces the earlier one, and a failed parse stores
            // null over it.
            mTkaMeasurement.setDeviceAlarmReport(output);
        }
    }

    private class OnPatientAlarmReady extends OnSironaOutputReady<PatientAlarmReport> {
        private OnPatientAlarmReady(String path, Class<PatientAlarmReport> clazz) {
            super(path, clazz);
        }

        @Override
        public void run() {
            PatientAlarmReport output = parseFile();
            mTkaMeasurement.setPatientAlarmReport(output);
        }
    }

    private class OnExerciseReportReady extends OnSironaOutputReady<ExerciseReport> {
        private OnExerciseReportReady(String path, Class<ExerciseReport> clazz) {
            super(path, clazz);
        }

        @Override
        public void run() {
            ExerciseReport output = parseFile();
            if (output != null
                    && output.set != null && output.set.size() > 0) {
                // Each set names the log whose dat file must arrive before sending; sets without a
                // name add nothing.
                for (Set set : output.set) {
                    if (!TextUtils.isEmpty(set.logFileName)) {
                        mExpectedDatFiles.add(set.logFileName + ".dat");
                    }
                    // Both angles are replaced in place by 180 minus the value, so 30 becomes 150,
                    // before the report is stored.
                    set.maxExtensionAngle = 180 - set.maxExtensionAngle;
                    set.maxFlexionAngle = 180 - set.maxFlexionAngle;
                }
            }
            mTkaMeasurement.setExerciseReport(output);

            // Set even when parsing failed and the report is null, in which case no dat files are
            // expected.
            mGotExerciseReport = true;
            HashMap<String, String> datToAdd = mTkaMeasurement.getDatFiles();
            //add all dat files content that we already have
            for (Map.Entry<String, String> entry : mDatFiles.entrySet()) {
                if (mExpectedDatFiles.contains(entry.getKey())) {
                    datToAdd.put(entry.getKey(), entry.getValue());
                }
            }

            checkAndSendTkaMeasurement();

            // A second deadline five minutes after the report that file activity does not push
            // back. It clears everything queued on the handler, including pending parse tasks and
            // the activity timeout, before sending.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mHandler.removeCallbacksAndMessages(null);
                    forceSendTkaMeasurement();
                }
            }, DAT_FILES_TIMEOUT);
        }
    }

    /**
     * Reads one .dat file as text and records it by bare name.
     */
    private class OnSironaDatFileReady implements Runnable {
        private String mPath;

        private OnSironaDatFileReady(String path) {
            mPath = path;
        }

        @Override
        public void run() {
            File datFile = new File(mPath);
            if (datFile.exists()) {
                try {
                    FileReader fileReader = new FileReader(datFile);
                    char[] buffer = new char[4096];
                    int countRead;
                    StringBuilder stringBuilder = new StringBuilder();
                    try {
                        while ((countRead = fileReader.read(buffer)) != -1) {
                            stringBuilder.append(buffer, 0, countRead);
                        }
                    } finally {
                        // Closed in finally so a read error still releases the file.
                        fileReader.close();
                    }

                    String datFileContent = stringBuilder.toString();
                    String datFileName = datFile.getName();
                    Timber.i("content of " + datFileName + ": \n" + datFileContent);

                    // Always kept here so a report that arrives later can still pick it up; a file
                    // with the same name replaces the stored content.
                    mDatFiles.put(datFileName, datFileContent);
                    if (mExpectedDatFiles.contains(datFileName)) {
                        HashMap<String, String> datToAdd = mTkaMeasurement.getDatFiles();
                        datToAdd.put(datFileName, datFileContent);
                    }

                    // Before the report the expected set is empty, so no check is made.
                    if (mGotExerciseReport) {
                        checkAndSendTkaMeasurement();
                    }
                } catch (IOException e) {
                    Timber.e(e, e.getMessage());
                }
            } else {
                // A missing file is only logged.
                Timber.w("file not exists: " + datFile.getAbsolutePath());
            }
        }
    }
}
