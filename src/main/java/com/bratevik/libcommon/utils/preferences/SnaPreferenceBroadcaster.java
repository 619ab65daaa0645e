/*
 * Builds and sends the broadcasts of a preference exchange: a request for preferences, a response
 * carrying them as a JSON string, an order to apply a JSON string in one package, and the result
 * of applying it. Every intent is sent with the same receiver permission, so only apps holding it
 * get them. Each one also carries flags that include stopped packages and deliver at foreground
 * priority. Where present, the status extra holds one of the constants below, and the data extra
 * holds preferences or, for a failed apply, the error text.
 */
package com.bratevik.libcommon.utils.preferences;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * Broadcaster that can send broadcasts when preferences can be applied etc.
 */

@SuppressWarnings("ALL")
public class SnaPreferenceBroadcaster {
    /**
     * Values of the status extra: OK for responses, apply orders and successful results, ERROR for
     * failed results.
     */
    public static final int EXTRA_STATUS_OK = 1;
    public static final int EXTRA_STATUS_ERROR = -1;
    public static final int EXTRA_STATUS_UNDEFINED = 0;

    public static void sendPreferencesToBaseRmsBroadcast(Context context,
                                                         String senderProjectNameWithVersion,
                                                         String jsonPreferences) {
        // No target package is set, so any app that holds the permission and listens for this
        // action receives it.
        Intent intent = new Intent("com.bratevik.action.RESPONSE_PREFERENCES");
        intent.putExtra("com.bratevik.extra.DATA", jsonPreferences);
        intent.putExtra("com.bratevik.extra.SENDER_APP_PROJECT_NAME", senderProjectNameWithVersion);
        intent.putExtra("com.bratevik.extra.STATUS", EXTRA_STATUS_OK);

        // setFlags replaces rather than adds, so these two are the intent's only flags.
        intent.setFlags(Intent.FLAG_RECEIVER_FOREGROUND | Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        context.sendBroadcast(intent, "com.bratevik.permission.GENERAL");
    }

    public static void applyPreferencesBroadcast(Context context, String packageName, String jsonString) {
        Intent intent = new Intent("com.bratevik.action.APPLY_PREFERENCES");
        // Unlike the other sends, this one is limited to the single package named by packageName.
        intent.setPackage(packageName);
        intent.putExtra("com.bratevik.extra.DATA", jsonString);
        intent.putExtra("com.bratevik.extra.STATUS", EXTRA_STATUS_OK);
        intent.setFlags(Intent.FLAG_RECEIVER_FOREGROUND | Intent.FLAG_INCLUDE_STOPPED_PACKAGES);

        context.sendBroadcast(intent, "com.bratevik.permission.GENERAL");
    }

    public static void sendRequestPreferencesBroadcast(Context context) {
        // Carries only the action and flags, with no extras.
        Intent intent = new Intent("com.bratevik.action.REQUEST_PREFERENCES");
        intent.setFlags(Intent.FLAG_RECEIVER_FOREGROUND | Intent.FLAG_INCLUDE_STOPPED_PACKAGES);

        context.sendBroadcast(intent, "com.bratevik.permission.GENERAL");
    }

    public static void sendPreferencesAppliedBroadcast(Context context, String senderProjectNameWithVersion) {
        // Success passes a null description, which is never put because DATA is only set on
        // failure.
        sendPreferencesAppliedResultBroadcast(context, senderProjectNameWithVersion, true, null);
    }

    public static void sendPreferencesNotAppliedBroadcast(Context context, String senderProjectNameWithVersion,
                                                          String errorDescription) {
        sendPreferencesAppliedResultBroadcast(context, senderProjectNameWithVersion, false, errorDescription);
    }

    private static void sendPreferencesAppliedResultBroadcast(@NonNull Context context,
                                                              @NonNull String senderProjectNameWithVersion,
                                                              boolean appliedSuccessfully,
                                                              @Nullable String errorDescription) {
        Intent intent = new Intent("com.bratevik.action.APPLY_PREFERENCES_STATUS");
        intent.putExtra("com.bratevik.extra.STATUS", (appliedSuccessfully ? EXTRA_STATUS_OK : EXTRA_STATUS_ERROR));
        intent.putExtra("com.bratevik.extra.SENDER_APP_PROJECT_NAME", senderProjectNameWithVersion);
        intent.setFlags(Intent.FLAG_RECEIVER_FOREGROUND | Intent.FLAG_INCLUDE_STOPPED_PACKAGES);

        // On failure the description goes under the same DATA extra that the other actions use for
        // the preferences JSON.
        if (!appliedSuccessfully) {
            intent.putExtra("com.bratevik.extra.DATA", errorDescription);
        }

        context.sendBroadcast(intent, "com.bratevik.permission.GENERAL");
    }
}
