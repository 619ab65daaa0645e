/*
 * Sends alarms as broadcasts carrying the alarm's JSON and works out which project the calling app
 * belongs to. sendAlarm completes the alarm in place by filling a missing project id and stamping
 * dateTime before serializing it, so the caller's object is changed. getSnaProjectId searches the
 * info from SnaInfoHelper for an entry whose app matches this package name.
 */
package com.bratevik.libsna.alarm;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.bratevik.libsna.info.SnaExtendedInfo;
import com.bratevik.libsna.info.SnaInfoHelper;

import org.joda.time.DateTime;

public final class SnaAlarmManager {

    private static final String ACTION_SNA_ALARM = "com.bratevik.libsna.ACTION_SNA_ALARM";
    public static final String EXTRA_ALARM_JSON = "com.bratevik.libsna.EXTRA_ALARM_JSON";
    private static final String RECEIVER_PERMISSION = "com.bratevik.permission.GENERAL";


    /**
     * The broadcast reaches only receivers holding RECEIVER_PERMISSION, and the alarm's JSON
     * travels in EXTRA_ALARM_JSON.
     */
    public static void sendAlarm(final Context context, SnaAlarm alarm) {
        if (TextUtils.isEmpty(alarm.snaProject)) alarm.snaProject = getSnaProjectId(context);
        alarm.dateTime = new DateTime();

        Intent intent = new Intent(ACTION_SNA_ALARM);
        intent.putExtra(EXTRA_ALARM_JSON, alarm.toJson());
        context.sendBroadcast(intent, RECEIVER_PERMISSION);
    }

    /**
     * Returns the project of the first entry whose app equals this package and whose project is
     * non-empty. It returns null when SnaInfoHelper gives no info, no apps, or no match.
     */
    public static String getSnaProjectId(Context context) {
        String snaProjectId = null;

        SnaExtendedInfo info = SnaInfoHelper.getSnaInfo(context);

        if (info != null && info.apps != null && !info.apps.isEmpty()) {
            for (SnaExtendedInfo.SnaExtInfoApp app : info.apps) {
                if (context.getPackageName().equals(app.app) && !TextUtils.isEmpty(app.project)) {
                    snaProjectId = app.project;
                    break;
                }
            }
        }

        return snaProjectId;
    }

}
