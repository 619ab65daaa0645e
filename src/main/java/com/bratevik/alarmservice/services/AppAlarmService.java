/*
 * Reads alarm JSON from an intent on the IntentService worker thread, parses it into a SnaAlarm
 * and adds its JSON to the AlarmQueueSenderAbs.QUEUE_NAME queue through QueuesManager. Under
 * either of the two listed package names, an alarm is queued only if its app is in the apps table,
 * and it is stamped with the stored sna_id. Otherwise a replacement alarm that describes the
 * refused one is queued instead. A null parse result and any exception are logged and broadcast
 * through LogBroadcaster rather than thrown.
 */
package com.bratevik.alarmservice.services;

import android.app.IntentService;
import android.content.Intent;

import com.bratevik.alarmservice.providers.handlers.AppsHandler;
import com.bratevik.alarmservice.providers.handlers.SnaIdHandler;
import com.bratevik.libcommon.utils.logs.LogBroadcaster;
import com.bratevik.libsna.alarm.SnaAlarm;
import com.bratevik.libsna.alarm.SnaAlarmBuilder;
import com.bratevik.libsna.alarm.model.initiators.AppInitiator;
import com.bratevik.reliablequeue.QueuesManager;

import java.util.List;

import timber.log.Timber;

public class AppAlarmService extends IntentService {

    private static final String TAG = AppAlarmService.class.getSimpleName();

    /**
     * TAG becomes the name of the IntentService worker thread.
     */
    public AppAlarmService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            // Key under which the alarm JSON is read from the intent.
            String alarmJson = intent.getStringExtra("com.bratevik.libsna.EXTRA_ALARM_JSON");
            SnaAlarm alarm = SnaAlarm.fromJson(alarmJson);
            if(alarm != null) {
                String myPackage = getPackageName();
                // The whitelist check applies only under these two package names. Any other
                // package queues the alarm as received, without setting snaId.
                if(myPackage.equals("com.bratevik.arms.base") ||
                       myPackage.equals("com.bratevik.arms.base.beelink")) {
                    // Only alarms from registered apps are forwarded
                    List<String> packageNames = AppsHandler.queryAllPackageNames(this);
                    // Both lookups run for every intent, so the whitelist and sna_id reflect the
                    // provider's rows at that moment.
                    String snaId = SnaIdHandler.querySnaId(this);
                    if(packageNames.contains(alarm.alarmApp.packageName)) {
                        alarm.snaId = snaId;
                        Timber.v("[onHandleIntent] Send alarm: " + alarm);
                        QueuesManager.add(this, alarm.toJson(), AlarmQueueSenderAbs.QUEUE_NAME);
                    } else {
                        SnaAlarmBuilder b = new SnaAlarmBuilder(this);
                        b.title("Unregistered app tries to send alarm");
                        b.message("Application \"" + alarm.alarmApp.name + "\" tries to send alarm, " +
                                          "but it is not registered  as part of the system. The " +
                                          "alarm is ignored:\n" + alarm.toString());
                        b.severity(4);
                        b.type(3);
                        b.initiator(new AppInitiator());
                        SnaAlarm armsAlarm = b.build();
                        // snaId is null when the provider has no sna_id row.
                        armsAlarm.snaId = snaId;
                        // Send report to server as a security alarm "blocked intruder"
                        QueuesManager.add(this, armsAlarm.toJson(), AlarmQueueSenderAbs.QUEUE_NAME);
                        // Log a warning and broadcast it
                        String msg = "ARMS blocked alarm from unregistered app: \n" + armsAlarm;
                        Timber.w("[onHandleIntent] " + msg);
                        LogBroadcaster.sendLog(this, "SECURITY", msg);
                    }
                } else {
                    Timber.v("[onHandleIntent] Send alarm: " + alarm);
                    QueuesManager.add(this, alarm.toJson(), AlarmQueueSenderAbs.QUEUE_NAME);
                }
            } else {
                String msg = "Received empty alarm or ARMS version is stale. Can not send alarm";
                Timber.w("[onHandleIntent] " + msg);
                LogBroadcaster.sendLog(this, "ALARMS", msg);
            }
        } catch (Exception ice) {
            String msg = "Can not send alarm: " + ice.getMessage();
            Timber.e(msg);
            LogBroadcaster.sendLog(this, "ALARMS", msg);
        }
    }


}
