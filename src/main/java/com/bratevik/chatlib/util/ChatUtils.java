package com.bratevik.chatlib.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

public class ChatUtils {
    /** Offers the zipped logs to an app that sends files. */
    public static void sendLogs(Context context, File zip) {
        Intent send = new Intent(Intent.ACTION_SEND)
                .setType("application/zip")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(zip));
        context.startActivity(Intent.createChooser(send, zip.getName()));
    }
}
