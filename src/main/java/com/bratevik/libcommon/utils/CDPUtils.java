/*
 * Broadcasts pause and resume requests for a data provider, tagging each with the caller's package
 * name. Both are fire-and-forget, and nothing here pairs a pause with a later resume.
 */
package com.bratevik.libcommon.utils;

import android.content.Context;
import android.content.Intent;

public class CDPUtils {

    public static final String ACTION_PAUSE_DATA_PROVIDER = "com.bratevik.action.PAUSE_DATA_PROVIDER";
    public static final String ACTION_RESUME_DATA_PROVIDER = "com.bratevik.action.RESUME_DATA_PROVIDER";
    public static final String EXTRA_CALLER_APPLICATION = "extra_caller_app";

    public static void pauseCDP(Context context) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PAUSE_DATA_PROVIDER);
        // The package name lets a receiver tell which app asked; the resume request carries the
        // same extra.
        intent.putExtra(EXTRA_CALLER_APPLICATION, context.getPackageName());
        context.sendBroadcast(intent);
    }

    public static void resumeCDP(Context context) {
        Intent intent = new Intent();
        intent.setAction(ACTION_RESUME_DATA_PROVIDER);
        intent.putExtra(EXTRA_CALLER_APPLICATION, context.getPackageName());
        context.sendBroadcast(intent);
    }

}
