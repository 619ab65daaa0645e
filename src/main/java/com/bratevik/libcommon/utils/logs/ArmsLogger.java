/*
 * Static entry point that configures log4j through one shared ArmsLogConfigurator and exposes the
 * root logger. init() has to run before getLogger(), which returns null until then. File logs use
 * ISO-8601 timestamps and keep a backup size of seven, and a LogCat appender is added only when
 * logcatEnabled is true.
 */
package com.bratevik.libcommon.utils.logs;

import android.content.Context;
import android.support.annotation.NonNull;

import java.io.File;

import org.apache.log4j.Logger;

public class ArmsLogger {
    private static final String LOG_PATTERN_FILE = "%d{ISO8601} %p %m%n";
    private static final String LOG_PATTERN_LOGCAT = "%m%n";
    private static final String ROLLING_FREQUENCY_PATTERN = "'-'yyyy-MM-dd'.log'";
    private static final int LOG_FILES_COUNT = 7;

    /**
     * Shared by every init() call, so a repeated init reuses the earlier settings and adds another
     * set of appenders.
     */
    private static final ArmsLogConfigurator sLogConfigurator = new ArmsLogConfigurator();
    private static Logger sLogger;

    /***
     * Initialize logs
     */
    public static void init(@NonNull final Context context, @NonNull final String logsDir, boolean logcatEnabled) {
        sLogConfigurator.setDirPath(logsDir);
        // The file name already contains logsDir and ends in the app's package name.
        sLogConfigurator.setFileName(logsDir + File.separator + context.getPackageName());
        sLogConfigurator.setRollingFrequencyPattern(ROLLING_FREQUENCY_PATTERN);
        sLogConfigurator.setFilePattern(LOG_PATTERN_FILE);
        sLogConfigurator.setLogCatPattern(logcatEnabled? LOG_PATTERN_LOGCAT : null);
        sLogConfigurator.setMaxBackupSize(LOG_FILES_COUNT);
        sLogConfigurator.configure();
        sLogger = Logger.getRootLogger();
    }

    public static Logger getLogger() {
        return sLogger;
    }
}
