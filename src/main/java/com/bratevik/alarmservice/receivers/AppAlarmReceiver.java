package com.bratevik.alarmservice.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.bratevik.alarmservice.services.AppAlarmService;

/**
 * The alarms receiver. It receives an alarm intent from the app and hands it to
 * {@link AppAlarmService}, which appends the alarm to the queue to send to the remote server.
 */
public class AppAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        intent.setClass(context, AppAlarmService.class);
        context.startService(intent);
    }
}
