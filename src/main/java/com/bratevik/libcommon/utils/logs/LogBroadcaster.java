/*
 * Sends a log title and text as a broadcast whose data URI names the target package, and only
 * receivers that hold the named permission get it.
 */
package com.bratevik.libcommon.utils.logs;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class LogBroadcaster {
    public static void sendLog(Context context, String title, String logs) {
        final Intent intent = new Intent();
        intent.setAction("com.bratevik.action.SEND_LOG");
        intent.putExtra("com.bratevik.extra.TITLE", title);
        intent.putExtra("com.bratevik.extra.MESSAGE", logs);
        intent.setData(Uri.parse("package://com.bratevik.arms"));
        // FLAG_INCLUDE_STOPPED_PACKAGES lets the broadcast also reach apps that are in the stopped
        // state.
        intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES
        | Intent.FLAG_ACTIVITY_NEW_TASK);

        // The permission protects from non-trusted applications, which want to
        // get our logs
        context.sendBroadcast(intent, "com.bratevik.permission.GENERAL");
    }
}
