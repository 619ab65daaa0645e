/*
 * Builds log4j appenders and attaches them to the root logger: a daily rolling file appender
 * unless creating it throws IOException, and a LogCat appender only when a logcat pattern is set.
 * Callers set the fields through the setters first and then call configure(), because setters do
 * not change appenders that were already added. Each configure() call adds new appenders without
 * removing earlier ones, so a second call sends every event to each output twice.
 */
package com.bratevik.libcommon.utils.logs;

import android.text.TextUtils;
import android.util.Log;

import de.mindpipe.android.logging.log4j.LogCatAppender;

import java.io.IOException;

import org.apache.log4j.DailyMaxRollingFileAppender;
import org.apache.log4j.Layout;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

class ArmsLogConfigurator {
    private String filePattern;
    private String rollingFrequencyPattern;
    private String logCatPattern;
    private String fileName;
    private String dirPath;
    private int maxBackupSize;

    /**
     * These defaults apply when a setter is not called; a null logCatPattern keeps the LogCat
     * appender off.
     */
    public ArmsLogConfigurator() {
        this.filePattern = "%d - [%p::%c::%C] - %m%n";
        this.rollingFrequencyPattern = "'-'yyyy-MM-dd'.log'";
        this.logCatPattern =null;
        this.fileName = "android-log4j.log";
        this.dirPath = "/";
        this.maxBackupSize = 5;
    }

    /**
     * An IOException from the file appender is only reported to Android's log, so the LogCat setup
     * and the level below still apply and logging goes on without a file.
     */
    public void configure() {
        final Logger root = Logger.getRootLogger();
        try {
            configureFileAppender(rollingFrequencyPattern);
        } catch (IOException e) {
            Log.w("ArmsLogConfigurator", "Can not configure file appender: " + e.getMessage());
            e.printStackTrace();
        }
        configureLogCatAppender();

        // Level.ALL on the root lets every event through to the appenders, and the appenders get
        // no threshold here.
        root.setLevel(Level.ALL);
    }

    /***
     * Setup log PATTERN(default "%d - [%p::%c::%C] - %m%n")
     */
    public void setFilePattern(final String filePattern) {
        this.filePattern = filePattern;
    }


    /***
     * Setup logcat PATTERN if it is enabled
     */
    public void setLogCatPattern(final String logCatPattern) {
        this.logCatPattern = logCatPattern;
    }

    /***
     * Setup log file name(default "android-log4j.log")
     */
    public void setFileName(final String fileName) {
        this.fileName = fileName;
    }

    /***
     * Setup Directory path(default "/")
     */
    public void setDirPath(final String dirPath) {
        this.dirPath = dirPath;
    }

    /***
     * Setup Rolling file frequency default ('-'yyyy-MM-dd'.log')
     */
    public void setRollingFrequencyPattern(final String rollingFrequencyPattern) {
        this.rollingFrequencyPattern = rollingFrequencyPattern;
    }

    /***
     * Setup MAX backup Size(default 5)
     */
    public void setMaxBackupSize(final int maxBackupSize) {
        this.maxBackupSize = maxBackupSize;
    }

    /**
     * datePatter is handed to the appender as its date pattern; in the default, the quoted '-' and
     * '.log' are literal text around yyyy-MM-dd.
     */
    private void configureFileAppender(final String datePatter) throws IOException {
        final Logger root = Logger.getRootLogger();
        final Layout fileLayout = new PatternLayout(filePattern);
        //File appender
        final DailyMaxRollingFileAppender rollingFileAppender = new DailyMaxRollingFileAppender(fileLayout, dirPath, fileName, datePatter);
        // Immediate flush writes each event to the file as it is logged, so entries written before
        // a crash are already on disk.
        rollingFileAppender.setImmediateFlush(true);
        rollingFileAppender.setBackupSize(maxBackupSize);
        root.addAppender(rollingFileAppender);
    }

    private void configureLogCatAppender() {
        // TextUtils.isEmpty treats null and an empty string alike, so either one leaves LogCat
        // output off.
        if(!TextUtils.isEmpty(logCatPattern)) {
            final Logger root = Logger.getRootLogger();
            final Layout logCatLayout = new PatternLayout(logCatPattern);
            LogCatAppender logCatAppender = new LogCatAppender(logCatLayout);
            root.addAppender(logCatAppender);
        }
    }
}
