/*
 * Sets up app-wide logging and crash handling. init() installs a default uncaught-exception
 * handler, which logs the crash, asks an optional callback and may restart the app, and then
 * plants a BratevikLogTree that logs the app version. restartLogs() removes all Timber trees and
 * log4j appenders and then builds them again.
 */
package com.bratevik.libcommon.utils.logs;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.bratevik.libcommon.utils.Utils;

import org.apache.log4j.Logger;

import timber.log.Timber;

/**
 * <p>Helper for configuring Timber lib, and attaching it to uncaught exception handler
 */
public class BratevikLogsHelper {
    public static void init(Context context,
                            @Nullable BratevikUncaughtExceptionHandler exHandler,
                            boolean enableLogCat) {
        // The handler is installed before the tree is planted; Timber has no tree until plantLogs
        // runs, so a crash before that point is not logged.
        Thread.setDefaultUncaughtExceptionHandler(
                new SnaUncaughtExceptionHandler(context, exHandler));
        plantLogs(context, enableLogCat);
    }

    private static void plantLogs(Context context, boolean enableLogCat) {
        Timber.plant(new BratevikLogTree(context, enableLogCat));
        logAppVersion(context);
    }

    private static void logAppVersion(Context context) {
        String packageName = context.getPackageName();
        // versionName stays null when the package lookup fails, and the message then reads
        // "version: null".
        String versionName = null;
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        Timber.i("Logs initiated. App: " + packageName + ", version: " + versionName);
    }

    /**
     * Removing the appenders keeps plantLogs, which runs ArmsLogger.init and configure() again,
     * from stacking a second file appender and LogCat appender on top of the old ones.
     */
    public static void restartLogs(Context context, boolean enableLogCat) {
        Timber.uprootAll();
        Logger rootLogger  = Logger.getRootLogger();
        rootLogger.removeAllAppenders();
        try {
            // Blocks the calling thread for 5 seconds between teardown and rebuild; an
            // interruption is only printed, and the rebuild goes ahead.
            Thread.sleep(5000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        plantLogs(context, enableLogCat);
        // Logged after the new tree is planted, so it goes to the rebuilt appenders.
        Timber.i("Logs was restarted");
    }

    /**
     * Logs the uncaught exception through Timber and then lets the optional callback decide
     * whether the app is restarted.
     */
    private static class SnaUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
        private Thread.UncaughtExceptionHandler mDefaultExceptionHandler;
        private Context mContext;
        private BratevikUncaughtExceptionHandler mCustomExceptionHandler;

        SnaUncaughtExceptionHandler(@NonNull Context context,
                                    @Nullable BratevikUncaughtExceptionHandler exHandler) {
            mDefaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
            mCustomExceptionHandler = exHandler;
            // The application context is kept so that the handler holds no reference to an
            // Activity.
            mContext = context.getApplicationContext();
        }

        @Override
        public void uncaughtException(Thread thread, Throwable e) {
            // A failure while logging is caught, so the restart decision below still runs.
            try {
                String logMessage = "Uncaught exception in thread \"" + thread.getName() + "\"";
                Timber.e(e, logMessage);
            } catch (Exception ex) {
                Timber.w(ex, "Error on handling uncaught exception");
            }
            // Without a callback the app is restarted; a callback that returns true marks the
            // crash as handled.
            boolean doTerminate = true;
            if (mCustomExceptionHandler != null) {
                doTerminate = !(mCustomExceptionHandler.uncaughtException(thread,e));
            }

            // The non-short-circuit | evaluates both sides; a crash on the main thread restarts
            // the app even when the callback returned true.
            if (doTerminate | (thread == Looper.getMainLooper().getThread())) {
                Utils.restartApplication(mContext);
            }
        }
    }
}
