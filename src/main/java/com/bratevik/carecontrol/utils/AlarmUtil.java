/*
 * Builds an app-initiated alarm from the given title, message, severity and type, tags it with the
 * project number and hands it to SnaAlarmManager for sending.
 */
package com.bratevik.carecontrol.utils;

import android.content.Context;
import android.text.TextUtils;

import com.bratevik.libsna.alarm.SnaAlarm;
import com.bratevik.libsna.alarm.SnaAlarmBuilder;
import com.bratevik.libsna.alarm.SnaAlarmManager;
import com.bratevik.libsna.alarm.model.alarmdetails.MeasurementsAlarmDetails;
import com.bratevik.libsna.alarm.model.initiators.AppInitiator;

public class AlarmUtil {

    public static void sendAlarm(final Context mContext, final String title,
                                         final String message, final int severity, final int type,
                                         final String projectRxNumber, final String detailsClass,
                                         final Object alarmDetailsData) {
        final SnaAlarmBuilder b = new SnaAlarmBuilder(mContext);
        b.title(title);
        b.message(message);
        b.severity(severity);
        b.type(type);
        b.initiator(new AppInitiator());
        // Details are attached only when the class name is non-empty and data is present;
        // otherwise the alarm goes without them.
        if (!TextUtils.isEmpty(detailsClass) && alarmDetailsData != null) {
            b.details(MeasurementsAlarmDetails.instantiate(detailsClass, alarmDetailsData));
        }
        final SnaAlarm alarm = b.build();
        // Set on the built alarm as a field, not through the builder.
        alarm.snaProject = projectRxNumber;
        SnaAlarmManager.sendAlarm(mContext, alarm);
    }

}
