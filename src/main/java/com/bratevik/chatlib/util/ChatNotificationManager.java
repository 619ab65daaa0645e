/*
 * Posts and removes the single incoming-call notification. Tapping it opens IncomingCallActivity
 * with the call URL and the caller as Gson JSON. Its reject action opens the same activity with
 * ACTION_REJECT. Both methods use one fixed notification id, so a new call replaces the
 * notification already shown and cancelNotification removes whichever one is showing.
 */
package com.bratevik.chatlib.util;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.bratevik.chatlib.R;
import com.bratevik.chatlib.io.models.Caller;
import com.bratevik.chatlib.ui.IncomingCallActivity;
import com.google.gson.Gson;

/** The incoming-call notification: it reopens the call screen for that caller and URL, or rejects. */
public class ChatNotificationManager {
    /**
     * Shared by the show and cancel methods, which is how cancel finds the notification.
     */
    private static final int NOTIFICATION_ID = 3771;

    public static void showIncomingCallNotification(Context context, Caller caller, String url) {
        // NEW_TASK is needed because the context need not be an activity. The caller travels as
        // JSON text, so the activity must parse it back with Gson; a null caller becomes the text
        // null.
        Intent open = new Intent(context, IncomingCallActivity.class)
                .putExtra("com.bratevik.chatlib.ui.IncomingCallActivity.EXTRA_URL", url)
                .putExtra("com.bratevik.chatlib.ui.IncomingCallActivity.EXTRA_CALLER", new Gson().toJson(caller))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The reject intent carries no extras; the action alone tells the activity what to do.
        Intent reject = new Intent(context, IncomingCallActivity.class)
                .setAction(IncomingCallActivity.ACTION_REJECT)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request codes 0 and 1 keep the two PendingIntents apart. FLAG_UPDATE_CURRENT puts the
        // newest URL and caller into an existing PendingIntent. Auto-cancel removes the
        // notification when its body is tapped.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(context.getString(R.string.incoming_call))
                .setContentText(caller != null ? caller.getFullName() : null)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, 0, open, PendingIntent.FLAG_UPDATE_CURRENT))
                .addAction(0, context.getString(R.string.reject),
                        PendingIntent.getActivity(context, 1, reject, PendingIntent.FLAG_UPDATE_CURRENT));
        NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, builder.build());
    }

    public static void cancelNotification(Context context) {
        // Works even when nothing is showing.
        NotificationManagerCompat.from(context).cancel(NOTIFICATION_ID);
    }
}
