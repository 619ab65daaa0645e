/*
 * Reads extended info from a sticky broadcast and parses its JSON payload into SnaExtendedInfo,
 * keeping only app entries for the calling package. Registering a null receiver just returns the
 * latest sticky intent without subscribing, so nothing needs unregistering. Any exception during
 * reading or parsing is logged and turned into a null result.
 */
package com.bratevik.libsna.info;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.google.gson.Gson;

import java.util.ArrayList;

public class SnaInfoHelper {
    private static final String ACTION_EXTENDED_INFO = "com.bratevik.libsna.ACTION_EXTENDED_INFO";
    private static final String EXTRA_INFO = "com.bratevik.libsna.EXTRA_INFO";
    private static final String EXTRA_RESULT_SUCCESS = "com.bratevik.libsna.EXTRA_RESULT_SUCCESS";
    private static final String EXTRA_ERROR_MESSAGE = "com.bratevik.libsna.EXTRA_ERROR_MESSAGE";

    private SnaInfoHelper() {}

    /**
     * Returns null when no sticky intent exists, when the success extra is missing or false, when
     * the payload is null or empty, or on any exception.
     */
    public static SnaExtendedInfo getSnaInfo(Context context) {
        SnaExtendedInfo snaExtendedInfo = null;

        IntentFilter intentFilter = new IntentFilter(ACTION_EXTENDED_INFO);
        Intent intent = context.registerReceiver(null, intentFilter);
        if (intent != null) {
            try {
                boolean success = intent.getBooleanExtra(EXTRA_RESULT_SUCCESS, false);
                if (success) {
                    String info = intent.getStringExtra(EXTRA_INFO);

                    snaExtendedInfo = new Gson().fromJson(info, SnaExtendedInfo.class);

                    // keep only the entries that belong to this app
                    if (snaExtendedInfo != null && snaExtendedInfo.apps != null) {
                        // Matches are collected first and removed after the loop, because removing
                        // during the for-each would throw ConcurrentModificationException.
                        ArrayList<SnaExtendedInfo.SnaExtInfoApp> appsToHide = new ArrayList<>(4);
                        for (SnaExtendedInfo.SnaExtInfoApp app : snaExtendedInfo.apps) {
                            // Entries whose app is null are removed too, since equals on the
                            // package name returns false for null.
                            if (!context.getPackageName().equals(app.app)) {
                                appsToHide.add(app);
                            }
                        }
                        snaExtendedInfo.apps.removeAll(appsToHide);
                    }
                }
            } catch (Exception ex) {
                snaExtendedInfo = null;
                Log.w(SnaInfoHelper.class.getName(), "[getSnaInfo] " + ex.toString());
            }
        }
        return snaExtendedInfo;
    }
}
