/*
 * Keeps a self-renewing alarm chain that wakes the queue sender every five minutes.
 * scheduleNextCheck arms a single wakeup alarm; when it fires, onReceive starts
 * QueueSender.startIfNeeded and arms the next one. checkNow sends the same broadcast at once,
 * which also restarts the chain from that moment.
 */
package com.bratevik.reliablequeue;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import timber.log.Timber;

public class QueueChecker extends BroadcastReceiver {

    private static final String ACTION_QUEUE_CHECKER = "com.bratevik.cpm.actions.ACTION_QUEUE_CHECKER";
    /**
     * 1000 * 60 * 5 = 300000 ms, five minutes.
     */
    private static final long QUEUE_CHECK_PERIOD = 1000 * 60 * 5;

    public static void scheduleNextCheck(Context context) {
        Timber.d("Schedule next QueueChecker");
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = getPendingIntent(context);
        // From KitKat on, set() may be deferred by the system, so setExact keeps the five-minute
        // spacing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            am.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + QUEUE_CHECK_PERIOD, pendingIntent);
        } else {
            am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + QUEUE_CHECK_PERIOD, pendingIntent);
        }
    }

    public static void checkNow(Context context) {
        Intent startIntent = getStartIntent(context);
        context.sendBroadcast(startIntent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Only this receiver's own action is acted on; any other intent is ignored.
        if (action != null && action.equals(ACTION_QUEUE_CHECKER)) {
            Timber.d("Received QueueChecker broadcast");
            QueueSender.startIfNeeded(context);
            scheduleNextCheck(context);
        }
    }

    private static PendingIntent getPendingIntent(Context context) {
        Intent queueSenderIntent = getStartIntent(context);
        // The fixed request code and FLAG_UPDATE_CURRENT return the same PendingIntent each time,
        // so scheduling again replaces the pending alarm instead of adding a second one.
        return PendingIntent.getBroadcast(context, 1001, queueSenderIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private static Intent getStartIntent(Context context) {
        Intent intent = new Intent(context, QueueChecker.class);
        intent.setAction(ACTION_QUEUE_CHECKER);
        return intent;
    }
}
