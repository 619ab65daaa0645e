/*
 * Renders an Intent as a log-friendly string that includes its extras, which Intent.toString
 * reports only as "(has extras)".
 */
package com.bratevik.libcommon.utils;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Set;

public class IntentUtils {

    @NonNull public static String intentToString(@Nullable Intent intent) {
        if(intent == null) {
            return "null";
        }

        String s = intent.toString();
        StringBuilder sb = new StringBuilder(s);

        Bundle extras = intent.getExtras();
        // getExtras returns null when there are no extras, and an empty bundle is skipped too, so
        // the output is then just intent.toString(). Calling keySet first unparcels the bundle, so
        // its toString lists the keys and values.
        if (extras != null) {
            Set<String> keys = extras.keySet();
            if (!keys.isEmpty()) {
                sb.append(", Extras: ").append(extras.toString());
            }
        }

        return sb.toString();
    }
}
