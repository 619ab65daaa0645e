/*
 * Mutable holder pairing a type string with any data object; the no-argument constructor leaves
 * both null.
 */
package com.bratevik.libsna.alarm.model.alarmdetails;

public class SnaAlarmDetails {
    public String type;
    public Object data;

    public SnaAlarmDetails() {}

    public SnaAlarmDetails(String type, Object data) {
        this.type = type;
        this.data = data;
    }

}
