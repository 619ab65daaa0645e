/*
 * Checks QueuesManager's queues, whose items are files stored encrypted in a directory per queue.
 * Items come out first in, first out. A queue at its size limit loses its oldest item when another
 * is added. QueueChecker starts both senders for a queue that holds items and leaves an alarm
 * scheduled.
 */
package com.bratevik.reliablequeue;

import android.app.AlarmManager;
import android.content.Intent;

import com.bratevik.carecontrol.services.AlarmQueueSender;
import com.bratevik.cpmapiservice.services.RepositoryQueueSender;
import com.bratevik.libcommon.utils.encrypt.EncryptUtils;
import com.bratevik.testing.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReliableQueueTest {

    @Before
    public void reset() {
        // sMaxValues is static and would otherwise carry values over from an earlier test in the
        // same run.
        QueuesManager.sMaxValues.clear();
    }

    private static String head(String queue) throws Exception {
        // Decrypts the file at the head of the queue into memory and reads it as UTF-8. It returns
        // null when peek finds no file, which is how an empty queue shows.
        File file = QueuesManager.peek(Host.app(), queue);
        if (file == null) return null;
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        EncryptUtils.decryptFile(file, plain, "password", "salt");
        return plain.toString("UTF-8");
    }

    @Test
    public void itemsLeaveInTheOrderTheyCame() throws Exception {
        for (String item : new String[]{"first", "second", "third"}) {
            QueuesManager.add(Host.app(), item, "orders");
        }
        assertEquals("first", head("orders"));
        QueuesManager.remove(Host.app(), "orders");
        assertEquals("second", head("orders"));
        QueuesManager.remove(Host.app(), "orders");
        QueuesManager.remove(Host.app(), "orders");
        // Three items followed by three removes leave the queue empty.
        assertNull(head("orders"));
    }

    @Test
    public void queueOverItsSizeLimitDropsItsHead() throws Exception {
        QueuesManager.add(Host.app(), "old", "full");
        QueuesManager.add(Host.app(), "newer", "full");
        // The filler file of exactly SIZE_LIMIT bytes brings the queue's directory to the limit
        // without writing any data.
        try (RandomAccessFile filler = new RandomAccessFile(new File(QueuesManager.getQueueDirectory(Host.app(), "full"), "filler"), "rw")) {
            filler.setLength(QueuesManager.SIZE_LIMIT); // sparse: takes no disk space
        }
        QueuesManager.add(Host.app(), "newest", "full");
        // Adding "newest" at the limit drops the oldest item, "old", so "newer" is now at the
        // head.
        assertEquals("newer", head("full"));
    }

    @Test
    public void checkerStartsTheSendersOfNonEmptyQueues() throws Exception {
        QueuesManager.add(Host.app(), "item", "pending");
        // Adding an item already starts a service. The test waits for it, then drains every
        // recorded start, so only the starts made by checkNow are counted below.
        Host.await(() -> shadowOf(Host.app()).getNextStartedService() != null);
        while (shadowOf(Host.app()).getNextStartedService() != null) ;

        QueueChecker.checkNow(Host.app());
        final Set<String> started = new HashSet<>();
        // Starts are collected by class name until two different senders are seen, so a sender
        // started twice counts once. Every start must name "pending" as its first queue.
        Host.await(() -> {
            Intent intent = shadowOf(Host.app()).getNextStartedService();
            if (intent != null) {
                assertEquals("pending", intent.getStringArrayListExtra("EXTRA_QUEUE_NAMES").get(0));
                started.add(intent.getComponent().getClassName());
            }
            return started.size() == 2;
        });
        assertTrue(started.contains(AlarmQueueSender.class.getName()));
        assertTrue(started.contains(RepositoryQueueSender.class.getName()));
        AlarmManager alarms = (AlarmManager) Host.app().getSystemService(AlarmManager.class);
        // The checker also leaves an alarm scheduled.
        assertNotNull(shadowOf(alarms).getNextScheduledAlarm());
    }
}
