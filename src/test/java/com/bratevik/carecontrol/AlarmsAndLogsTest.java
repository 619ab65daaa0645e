package com.bratevik.carecontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bratevik.alarmservice.services.AlarmQueueSenderAbs;
import com.bratevik.carecontrol.services.AlarmQueueSender;
import com.bratevik.carecontrol.utils.AlarmUtil;
import com.bratevik.carecontrol.utils.CcPrefUtil;
import com.bratevik.carecontrol.utils.LogUtil;
import com.bratevik.libcommon.utils.logs.BratevikLogTree;
import com.bratevik.reliablequeue.QueueChecker;
import com.bratevik.reliablequeue.QueuesManager;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class AlarmsAndLogsTest extends CareTestBase {

    @Test
    public void alarmIsQueuedWhileServerIsDownAndSentOnTheNextRun() throws Exception {
        loggedIn();
        // Port 0 picks a free port. Closing the socket right away leaves nothing listening there,
        // so connections are refused.
        try (ServerSocket free = new ServerSocket(0)) {
            CcPrefUtil.saveServerHost(app, "127.0.0.1:" + free.getLocalPort());  // nothing answers there
        }
        AlarmUtil.sendAlarm(app, "Fall", "In the kitchen", 4, 1, null, null, null);
        runServicesUntil(AlarmQueueSender.class);
        // The failed send keeps the alarm in the queue instead of dropping it.
        assertFalse(QueuesManager.isEmpty(app, AlarmQueueSenderAbs.QUEUE_NAME));

        startServer();
        // Starts a queue check at once instead of waiting for the scheduled one, so the queued
        // alarm is resent.
        QueueChecker.checkNow(app);
        runServicesUntil(AlarmQueueSender.class);
        assertTrue(QueuesManager.isEmpty(app, AlarmQueueSenderAbs.QUEUE_NAME));
        List<JsonObject> events = server.events();
        // Exactly one event means the retry did not also deliver a copy from the failed attempt.
        assertEquals(1, events.size());
        assertEquals("Fall", events.get(0).get("title").getAsString());
        assertEquals(4, events.get(0).get("severity").getAsInt());
    }

    @Test
    public void logsAreZippedAndUploaded() throws Exception {
        startServer();
        loggedIn();
        File log = new File(BratevikLogTree.getLogsFolderPath(), app.getPackageName() + "-test.log");
        try (FileWriter w = new FileWriter(log)) {
            w.write("a log line");
        }
        CountDownLatch uploaded = new CountDownLatch(1);
        // The callback counts the latch down, and the await allows 20 s for the upload.
        LogUtil.uploadLogs(uploaded::countDown);
        assertTrue(uploaded.await(20, TimeUnit.SECONDS));

        List<String> names = new ArrayList<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(server.logs().get(0)))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) names.add(e.getName());
        }
        assertTrue(names.toString(), names.contains(log.getName()));
        // Polls for up to 5 s and idles the main looper between tries until some toast has been
        // shown.
        for (long end = System.currentTimeMillis() + 5000; ShadowToast.getTextOfLatestToast() == null && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);  // the toast is posted after the listener ran
            idle();
        }
        assertEquals(app.getString(R.string.msg_report_sent), ShadowToast.getTextOfLatestToast());
    }
}
