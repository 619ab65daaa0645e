package com.bratevik.reliablequeue;

import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.bratevik.libcommon.utils.encrypt.EncryptUtils;
import com.bratevik.testing.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReliableQueueTest {

    @Before
    public void reset() {
        QueuesManager.sMaxValues.clear();
    }

    private static String head(String queue) throws Exception {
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
        assertNull(head("orders"));
    }

    @Test
    public void queueOverItsSizeLimitDropsItsHead() throws Exception {
        QueuesManager.add(Host.app(), "old", "full");
        QueuesManager.add(Host.app(), "newer", "full");
        try (RandomAccessFile filler = new RandomAccessFile(new File(QueuesManager.getQueueDirectory(Host.app(), "full"), "filler"), "rw")) {
            filler.setLength(QueuesManager.SIZE_LIMIT); // sparse: takes no disk space
        }
        QueuesManager.add(Host.app(), "newest", "full");
        assertEquals("newer", head("full"));
    }

    @Test
    public void checkerStartsTheSendersOfNonEmptyQueues() throws Exception {
        ComponentName sender = new ComponentName(Host.app(), "com.bratevik.test.Sender");
        shadowOf(Host.app().getPackageManager()).addServiceIfNotPresent(sender);
        shadowOf(Host.app().getPackageManager()).addIntentFilterForService(sender,
                new IntentFilter("com.bratevik.actions.START_QUEUE_SENDER"));
        QueuesManager.add(Host.app(), "item", "pending");
        final List<Intent> started = new ArrayList<>();
        Host.await(() -> {
            Intent intent = shadowOf(Host.app()).getNextStartedService();
            if (intent != null) started.add(intent);
            return !started.isEmpty();
        });
        started.clear();

        QueueChecker.checkNow(Host.app());
        Host.await(() -> {
            Intent intent = shadowOf(Host.app()).getNextStartedService();
            if (intent != null) started.add(intent);
            return !started.isEmpty();
        });
        assertEquals(sender, started.get(0).getComponent());
        assertEquals("pending", started.get(0).getStringArrayListExtra("EXTRA_QUEUE_NAMES").get(0));
        AlarmManager alarms = (AlarmManager) Host.app().getSystemService(AlarmManager.class);
        assertNotNull(shadowOf(alarms).getNextScheduledAlarm());
    }
}
