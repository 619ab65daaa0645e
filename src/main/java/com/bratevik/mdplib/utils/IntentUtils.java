/*
 * Builds a loggable string for an Intent, returning "null" for a null intent and otherwise
 * appending ", Extras: " and the Bundle's string form when the intent has at least one extra key.
 */
package com.bratevik.mdplib.utils;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Set;

public class IntentUtils {

    @NonNull
    public static String intentToString(@Nullable Intent intent) {
        String intentStr;
        if (intent == null) {
            intentStr = "null";
        } else {
            intentStr = intent.toString();
            StringBuilder builder = new StringBuilder(intentStr);
            Bundle extras = intent.getExtras();
            if (extras != null) {
                Set<String> keys = extras.keySet();
                // An extras Bundle with no keys adds nothing, so the result equals
                // intent.toString().
                if (!keys.isEmpty()) {
                    builder.append(", Extras: ");
                    builder.append(extras.toString());
                }
            }
            intentStr = builder.toString();
        }

        return intentStr;
    }
}
