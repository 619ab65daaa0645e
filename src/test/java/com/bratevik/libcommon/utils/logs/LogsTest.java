/*
 * Tests the logging setup. init plants a logger that writes Timber messages to a file named after
 * the package, under the external .bratevik_logs folder. The rolling appender prunes old backups
 * down to its backup size.
 */
package com.bratevik.libcommon.utils.logs;

import android.os.Environment;

import com.bratevik.testing.Host;

import org.apache.log4j.DailyMaxRollingFileAppender;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import timber.log.Timber;

@RunWith(RobolectricTestRunner.class)
public class LogsTest {

    /**
     * Timber trees and log4j appenders are global, so both are removed after each test; otherwise
     * one test's file logger would keep writing during the next.
     */
    @After
    public void uproot() {
        Timber.uprootAll();
        Logger.getRootLogger().removeAllAppenders();
    }

    @Test
    public void initPlantsTheFileLogger() throws Exception {
        BratevikLogsHelper.init(Host.app(), null, false);
        Timber.w("written to the file");

        File log = new File(new File(Environment.getExternalStorageDirectory(), ".bratevik_logs"),
                Host.app().getPackageName());
        String text = new String(Files.readAllBytes(log.toPath()), "UTF-8");
        // The expected line carries the level and the calling class as its tag.
        assertTrue(text, text.contains("WARN LogsTest: written to the file"));
    }

    @Test
    public void rollOverKeepsAtMostTheBackupSize() throws Exception {
        File dir = Files.createTempDirectory("logs").toFile();
        for (int day = 1; day <= 4; day++) {
            File old = new File(dir, "app.log-2016-07-0" + day + ".log");
            assertTrue(old.createNewFile());
            // Each backup is stamped one day (86400000 ms) after the previous one, so the day 4
            // file is the newest.
            old.setLastModified(1467331200000L + day * 86400000L);
        }
        DailyMaxRollingFileAppender appender = new DailyMaxRollingFileAppender(new PatternLayout("%m%n"),
                dir.getPath(), new File(dir, "app.log").getPath(), "'-'yyyy-MM-dd'.log'");
        appender.setBackupSize(3);
        // rollOver is looked up as a declared method and made accessible, so the test can roll
        // over without waiting for the period to change.
        Method rollOver = appender.getClass().getDeclaredMethod("rollOver");
        rollOver.setAccessible(true);
        rollOver.invoke(appender);

        // Four entries remain: the active app.log and three backups, with the newest pre-made
        // backup among them.
        assertEquals(4, dir.list().length);
        assertTrue(new File(dir, "app.log").exists());
        assertTrue(new File(dir, "app.log-2016-07-04.log").exists());
        appender.close();
    }
}
