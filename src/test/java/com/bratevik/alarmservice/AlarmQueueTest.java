/*
 * Checks that an alarm sent through SnaAlarmManager ends up in the "AlarmQueue" queue as an
 * encrypted file. The test decrypts the file and parses it back to check its fields, and it checks
 * that the plain title is absent from the raw bytes.
 */
package com.bratevik.alarmservice;

import com.bratevik.libcommon.utils.encrypt.EncryptUtils;
import com.bratevik.libsna.alarm.SnaAlarm;
import com.bratevik.libsna.alarm.SnaAlarmBuilder;
import com.bratevik.libsna.alarm.SnaAlarmManager;
import com.bratevik.reliablequeue.QueuesManager;
import com.bratevik.testing.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AlarmQueueTest {

    @Test
    public void sentAlarmIsQueuedEncrypted() throws Exception {
        SnaAlarm alarm = new SnaAlarmBuilder(Host.app()).title("Fall").message("Patient fell").severity(4).build();
        SnaAlarmManager.sendAlarm(Host.app(), alarm);
        // Runs the services that sendAlarm started, which is what writes the alarm into the queue.
        Host.runStartedServices();

        // Takes the head file of the queue without removing it.
        File head = QueuesManager.peek(Host.app(), "AlarmQueue");
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        assertTrue(EncryptUtils.decryptFile(head, plain, "password", "salt"));
        SnaAlarm queued = SnaAlarm.fromJson(plain.toString("UTF-8"));
        assertEquals("Fall", queued.title);
        assertEquals(4, queued.severity);
        // ISO-8859-1 maps every byte to one character, so a plain "Fall" anywhere in the file
        // would show up.
        assertFalse(new String(java.nio.file.Files.readAllBytes(head.toPath()), "ISO-8859-1").contains("Fall"));
        // the wrong key does not open it
        assertFalse(EncryptUtils.decryptFile(head, new ByteArrayOutputStream(), "password", "pepper"));
    }
}
