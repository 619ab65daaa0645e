/*
 * One alert record whose message holds JSON for an SnaAlarm. On every call, getDateTime parses
 * that JSON with a DateTime adapter and returns the alarm's dateTime.
 */
package com.bratevik.carecontrol.io.model;

import com.google.gson.GsonBuilder;
import com.bratevik.libcommon.utils.DateTimeSerializer;
import com.bratevik.libsna.alarm.SnaAlarm;

import java.io.Serializable;

import org.joda.time.DateTime;

public class Alert implements Serializable {

    public long id;
    public DateTime timestamp;
    public long dateCreated;
    public String type;
    public String alarm_type;
    public String title;
    public String message;
    public String token;

    public DateTime getDateTime() {
        GsonBuilder builder = new GsonBuilder();
        // The adapter is registered so Gson can build the joda DateTime field inside SnaAlarm.
        builder.registerTypeAdapter(DateTime.class, new DateTimeSerializer());
        SnaAlarm snaAlarm = builder.create().fromJson(message, SnaAlarm.class);
        return snaAlarm.dateTime;
    }
}
