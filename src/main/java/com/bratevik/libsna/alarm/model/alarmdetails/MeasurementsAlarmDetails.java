/*
 * Wraps a type-and-data pair as alarm details with kind code 1 for the builder's base details
 * class; instantiate builds the pair and wrapper together.
 */
package com.bratevik.libsna.alarm.model.alarmdetails;

import com.bratevik.libsna.alarm.SnaAlarmBuilder;

public final class MeasurementsAlarmDetails extends SnaAlarmBuilder.BaseAlarmDetails {

    public static MeasurementsAlarmDetails instantiate(String dataType, Object data) {
        return new MeasurementsAlarmDetails(new SnaAlarmDetails(dataType, data));
    }

    public MeasurementsAlarmDetails(SnaAlarmDetails details) {
        super(1, details);
    }
}
