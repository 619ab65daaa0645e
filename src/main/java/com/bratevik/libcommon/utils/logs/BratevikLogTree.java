/*
 * Timber tree that sends every log call to the log4j root logger set up by ArmsLogger, which
 * writes a rolling file in a .bratevik_logs folder on external storage. Constructing the tree runs
 * that initialization, so each new tree adds another set of appenders. Android priorities are
 * mapped to log4j levels, and very long messages are split into lines.
 */
package com.bratevik.libcommon.utils.logs;

import android.content.Context;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.util.Log;

import java.io.File;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import timber.log.Timber;

public final class BratevikLogTree extends Timber.DebugTree {
    private final Logger mLogger;

    public BratevikLogTree(@NonNull Context context, boolean enableLogCat) {
        ArmsLogger.init(context, getLogsFolderPath(), enableLogCat);
        mLogger = ArmsLogger.getLogger();
    }

    @Override
    protected void log(int priority, String tag, String message, Throwable t) {
        // A message of 4000 or more characters is sent as one event per line, each with the tag
        // prefix; a shorter one goes out as a single event, even when it has several lines.
        if (message.length() < 4000) {
            mLogger.log(getLogLevel(priority), tag + ": " + message);
        } else {
            // Split long messages by line.
            String[] lines = message.split("\n");
            for (String line : lines) {
                mLogger.log(getLogLevel(priority), tag + ": " + line);
            }
        }
    }

    private Level getLogLevel(int androidLogPriority) {
        Level level;
        switch (androidLogPriority) {
            case Log.VERBOSE:
                level = Level.TRACE;
                break;

            case Log.DEBUG:
                level = Level.DEBUG;
                break;

            case Log.INFO:
                level = Level.INFO;
                break;

            case Log.WARN:
                level = Level.WARN;
                break;

            case Log.ERROR:
                level = Level.ERROR;
                break;

            case Log.ASSERT:
                level = Level.FATAL;
                break;
            // Unknown priorities get Level.ALL, which still passes because the root level is ALL.
            default:
                level = Level.ALL;
        }
        return level;
    }

    /**
     * Returns the absolute path of .bratevik_logs under the external storage directory and creates
     * it when it is missing; a failed mkdirs is ignored, so the path is returned even when the
     * folder does not exist.
     */
    public static String getLogsFolderPath() {
        File extMediaDir = Environment.getExternalStorageDirectory();
        File logsDirectory = new File(extMediaDir, ".bratevik_logs");
        if (!logsDirectory.exists()) {
            logsDirectory.mkdirs();
        }

        return logsDirectory.getAbsolutePath();
    }
}
