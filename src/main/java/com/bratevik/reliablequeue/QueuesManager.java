/*
 * Keeps named, persistent FIFO queues of strings on the app's external storage. Each queue is a
 * subdirectory of the reliable_queue folder, and each item is an encrypted file named by an
 * increasing integer, so the lowest number is the head. add holds a queue to SIZE_LIMIT by
 * dropping the head, writes the new item through generateNewFile, checks fill thresholds and then
 * starts QueueSender; peek, remove, isEmpty and getNotEmptyQueues let a consumer walk the heads in
 * order. Most entry points are static synchronized on the class, so they run one at a time, and
 * nested calls such as remove calling peek re-enter the same lock. The counters in sMaxValues and
 * the last alert level kept in SharedPreferences carry state between calls.
 */
package com.bratevik.reliablequeue;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.format.Formatter;

import com.bratevik.libcommon.utils.BaseRMSUtil;
import com.bratevik.libcommon.utils.FileUtils;
import com.bratevik.libcommon.utils.encrypt.EncryptUtils;
import com.bratevik.libsna.alarm.SnaAlarmBuilder;
import com.bratevik.libsna.alarm.SnaAlarmManager;
import com.bratevik.libsna.alarm.model.initiators.AppInitiator;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import timber.log.Timber;

/**
 * Queues stored in the filesystem, one directory per queue,
 * each item an encrypted file with a numeric name
 */

public class QueuesManager {

    /**
     * Folder under the app's external files directory that holds one subdirectory per queue.
     */
    private static final String DIR_NAME = "reliable_queue";
    /**
     * Cap per queue in bytes: 1024 * 1024 * 1024 = 1,073,741,824 (1 GiB). Both the drop-oldest
     * check and the percentage math use it.
     */
    public static final long SIZE_LIMIT = 1024 * 1024 * 1024L;
    /**
     * Prefix of the SharedPreferences key; the queue name is appended, so each queue remembers its
     * own last alerted percentage.
     */
    private static final String PREF_LAST_QUEUE_THRESHOLD_ALERT = "last_queue_threshold_alert";

    /**
     * Last number handed out for each queue name. It is seeded from the directory on first use in
     * this process and after that only incremented, so names keep rising even after heads are
     * deleted.
     */
    public static final HashMap<String, Integer> sMaxValues = new HashMap<>();

    /**
     * If the queue is already at or above SIZE_LIMIT, the head is deleted first, so the oldest
     * entry is lost rather than the new one; only one item is dropped per add. If no file can be
     * created, the item is discarded and neither the size check nor the sender start runs.
     */
    public static synchronized void add(Context context, final String item, String queueName) {
        Timber.d("Adding new file into queue " + queueName);
        if (isExceededLimit(context, queueName)) {
            Timber.d("Exceeded size limit. remove one item " + queueName);
            remove(context, queueName);
        }
        File file = generateNewFile(context, queueName);
        if (file == null) {
            Timber.d("Can't create file for queue " + queueName);
            return;
        }
        try {
            // The string is turned into UTF-8 bytes and encrypted straight into the newly created
            // file.
            byte[] byteItem = item.getBytes("UTF-8");
            ByteArrayInputStream is = new ByteArrayInputStream(byteItem);
            EncryptUtils.encryptToFile(file, is, "password", "salt");
            Timber.d("Queue item encrypted " + queueName);
        } catch (UnsupportedEncodingException e) {
            Timber.e(e, "No UTF-8 charset o_O");
        }
        // Thresholds are checked after the write, so the new item's size counts toward the
        // percentage.
        checkQueueSize(context, queueName);
        QueueSender.startIfNeeded(context);
    }

    /**
     * Check if queue exceeded some size threshold's. If some then create proper alarm
     * @param queueName name of the queue
     */
    private static void checkQueueSize(Context context, String queueName) {
        int fullPercents = getQueueFullPercents(context, queueName);
        SharedPreferences sp =
                context.getSharedPreferences(QueuesManager.class.getSimpleName(), Context.MODE_PRIVATE);
        // Last percentage that raised an alarm for this queue, or 0 if none. Storing it gives
        // hysteresis: each upward alarm fires once per crossing of 70 or 80, and the low alarm
        // fires only after a high one.
        int lastQueueThresholdAlert = sp.getInt(PREF_LAST_QUEUE_THRESHOLD_ALERT + queueName, 0);
        // The recovery alarm is reported only when fill is 20% or less after a stored level of 70
        // or more; storing the low value re-arms the 70 and 80 alarms. This runs only from add, so
        // a drop is noticed on the next add.
        if (fullPercents <= 20 && lastQueueThresholdAlert >= 70) {
            Timber.d("Queue is getting smaller " + queueName);
            SnaAlarmBuilder builder = new SnaAlarmBuilder(context);
            builder.title("Queue is getting smaller " + queueName);
            builder.message("Queue is full for " + fullPercents + "%");
            builder.type(3);
            builder.severity(1);
            builder.initiator(new AppInitiator());
            SnaAlarmManager.sendAlarm(context, builder.build());

            sp.edit().putInt(PREF_LAST_QUEUE_THRESHOLD_ALERT + queueName, fullPercents).apply();

        } else if ((fullPercents >= 80 && lastQueueThresholdAlert < 80) ||
                (fullPercents >= 70 && lastQueueThresholdAlert < 70)) {
            // Example: stored 0 and fill 72, so the second clause fires and 72 is stored; fill 75
            // does nothing (72 ≥ 70, 75 < 80); fill 81 fires the first clause and stores 81; fill
            // 15 then takes the recovery branch and stores 15.
            Timber.d("Queue is full for " + fullPercents + "% " + queueName);
            SnaAlarmBuilder builder = new SnaAlarmBuilder(context);
            builder.title("Queue is full " + queueName);
            builder.message("Queue is full for " + fullPercents + "%");
            builder.type(3);
            builder.severity(5);
            builder.initiator(new AppInitiator());
            SnaAlarmManager.sendAlarm(context, builder.build());

            // A one-shot Timer calls BaseRMSUtil.rebootDevice 60,000 ms after a high alarm, and
            // the task cancels its own timer so the timer thread ends. The level is stored right
            // after scheduling, without waiting for the timer.
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    BaseRMSUtil.rebootDevice(context);
                    timer.cancel();
                }
            }, 60 * 1000); //reboot in 1 minute

            sp.edit().putInt(PREF_LAST_QUEUE_THRESHOLD_ALERT + queueName, fullPercents).apply();
        }
    }

    /**
     * @return null if no items, or first item of queue
     */
    public static synchronized File peek(Context context, String queueName) {
        File dir = getQueueDirectory(context, queueName);
        File[] files = dir.listFiles();
        // Linear scan for the smallest numeric name. Subdirectories are ignored, and files whose
        // names don't parse as int are logged and skipped. Example: files 5, 7 and notes give 5.
        int min = Integer.MAX_VALUE; //number of items will be less
        File targetFile = null;
        for (File file: files) {
            if (file.isFile()) {
                String fileName = file.getName(); //digital names
                try {
                    int fileNameNumber = Integer.parseInt(fileName);
                    if (fileNameNumber < min) {
                        min = fileNameNumber;
                        targetFile = file;
                    }
                } catch (NumberFormatException e) {
                    Timber.e(e, "wrong file in queue directory " + queueName);
                }
            }
        }
        Timber.d("peeked item " + (targetFile != null ? targetFile.getName() : null) +
                " for " + queueName);
        return targetFile;
    }

    /**
     * Deletes the head found by peek and returns false when the queue is empty or the delete
     * fails. sMaxValues is not lowered, so later names keep rising.
     */
    public static synchronized boolean remove(Context context, String queueName) {
        Timber.d("removing first in queue " + queueName);
        File file = peek(context, queueName);
        return file != null && file.delete();
    }

    /**
     * @return true if there are no items in the queue
     */
    public static synchronized boolean isEmpty(Context context, String queueName) {
        // Empty means no file with a numeric name, so a directory holding only other files counts
        // as empty.
        File file = peek(context, queueName);
        return file == null;
    }

    /**
     * @return names of not empty queues with to be processed items
     */
    public static synchronized ArrayList<String> getNotEmptyQueues(Context context) {
        // Only subdirectories count as queues. If listFiles returns null, the result is an empty
        // list.
        File queuesParentDir = getQueuesParentDir(context);
        File[] files = queuesParentDir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return pathname.isDirectory();
            }
        });
        ArrayList<String> result = new ArrayList<>();
        if (files != null) {
            for (File file: files) {
                String queueName = file.getName();
                boolean queueEmpty = isEmpty(context, queueName);
                if (!queueEmpty) {
                    result.add(queueName);
                }
            }
        }
        return result;
    }

    /**
     * Will add 1 to the last file name in the queue
     * @param queueName name of the queue, its just the directory
     * @return created file
     */
    @Nullable
    public static synchronized File generateNewFile(@NonNull Context context, String queueName) {
        // The first call for a queue in this process seeds the counter from the files on disk;
        // later calls use the cached value. Example: files 3, 4 and 7 seed 7, so the new file is
        // named 8; an empty directory seeds -1, so the first file is named 0.
        if (!sMaxValues.containsKey(queueName)) {
            sMaxValues.put(queueName, getMaxValue(context, queueName));
        }
        sMaxValues.put(queueName, sMaxValues.get(queueName) + 1);
        Integer value = sMaxValues.get(queueName);
        Timber.d("Generating new file for queue. name: " + value + ", " + queueName);
        File dir = getQueueDirectory(context, queueName);
        File file = new File(dir, String.valueOf(value));
        boolean result;
        try {
            // createNewFile returns false when the name already exists. The method then returns
            // null, but the counter stays advanced, so the next call tries the following number.
            result = file.createNewFile();
            if (result) return file;
        } catch (IOException e) {
            Timber.e(e, "Can't create file for queue " + queueName);
        }
        return null;
    }

    /**
     * @return max integer name of the file in the given queue
     */
    private static synchronized int getMaxValue(Context context, String queueName) {
        File dir = getQueueDirectory(context, queueName);
        File[] files = dir.listFiles();
        int max = Integer.MIN_VALUE; //number of items will be less
        for (File file: files) {
            if (file.isFile()) {
                String fileName = file.getName(); //digital names
                try {
                    int fileNameNumber = Integer.parseInt(fileName);
                    if (fileNameNumber > max) {
                        max = fileNameNumber;
                    }
                } catch (NumberFormatException e) {
                    Timber.e(e, "wrong file in queue directory " + queueName);
                }
            }
        }
        // A directory with no numeric files yields -1, so the first generated name becomes 0.
        if (max == Integer.MIN_VALUE) max = -1; //if no files yet
        return max;
    }

    /**
     * Create if needed and returns the directory for the name
     * location of dir: <external files dir>/reliable_queue/<queueName>
     */
    public static File getQueueDirectory(Context context, String queueName) {
        // The directory is created on demand, so even read-only callers such as peek may leave an
        // empty queue folder behind; the mkdirs result is not checked.
        File queuesParentDir = getQueuesParentDir(context);
        File dir = new File(queuesParentDir, queueName);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    @NonNull
    private static File getQueuesParentDir(Context context) {
        // App-specific external storage root; the reliable_queue folder lives under it.
        File rootAppDir = context.getExternalFilesDir(null);
        File queuesParentDir = new File(rootAppDir, DIR_NAME);
        if (!queuesParentDir.exists()) {
            queuesParentDir.mkdirs();
        }
        return queuesParentDir;
    }

    /**
     * Does the directory size request
     * @param queueName name of the queue
     * @return true if the queue size exceeded a threshold
     */
    public static boolean isExceededLimit(Context context, String queueName) {
        long directorySize = getQueueSize(context, queueName);
        // Reaching SIZE_LIMIT exactly already counts as exceeded.
        return directorySize >= SIZE_LIMIT;
    }

    private static long getQueueSize(Context context, String queueName) {
        File dir = getQueueDirectory(context, queueName);
        // The size comes from FileUtils.getFileSize on the directory and is logged in readable
        // form via Formatter.
        long directorySize = FileUtils.getFileSize(dir);
        Timber.d("queue dir size calculated: " + Formatter.formatFileSize(context, directorySize) +
                " " + queueName);
        return directorySize;
    }

    /**
     * Percents of full for the respective queue
     * @param queueName name of the queue
     * @return full percents of the queue
     */
    public static int getQueueFullPercents(Context context, String queueName) {
        long directorySize = getQueueSize(context, queueName);
        // Fraction of SIZE_LIMIT times 100, truncated by the int cast. Example: 858,993,459 /
        // 1,073,741,824 = 0.79999… gives 79, so reaching 80% needs 858,993,460 bytes.
        return (int) ((double) directorySize / SIZE_LIMIT * 100);
    }

}
