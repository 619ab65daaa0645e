/*
 * Represents an alarm record that is turned to and from JSON with the Gson instance from
 * AlarmGsonFactory, with @SerializedName fixing the JSON names of alarmApp, snaProject and snaId.
 * Instances are normally made by SnaAlarmBuilder through the package-private constructor.
 * SnaAlarmManager fills in snaProject and dateTime just before serializing. Most fields are final,
 * while details, snaProject, dateTime and snaId stay mutable so they can be set after
 * construction.
 */
package com.bratevik.libsna.alarm;

import com.google.gson.annotations.SerializedName;
import com.bratevik.libsna.alarm.model.alarmdetails.SnaAlarmDetails;
import com.bratevik.libsna.alarm.model.initiators.AbsInitiator;
import com.bratevik.libsna.alarm.model.initiators.AlarmApp;
import com.bratevik.libsna.alarm.model.json.AlarmGsonFactory;

import org.joda.time.DateTime;

public class SnaAlarm {

    /**
     * Severity codes. SnaAlarmBuilder.severity accepts only values from 1 through 5.
     */
    public static final int SEVERITY_INFO = 1;
    public static final int SEVERITY_EVENT = 2;
    public static final int SEVERITY_WARNING = 3;
    public static final int SEVERITY_ALARM = 4;
    public static final int SEVERITY_YELLOW_ALERT = 5;
    public static final int SEVERITY_RED_ALERT = 4;

    /**
     * Type codes. The builder rejects values outside 1 to 3 and uses TYPE_TECHNICAL when none was
     * set.
     */
    public static final int TYPE_CARE = 1;
    public static final int TYPE_MEDICAL = 2;
    public static final int TYPE_TECHNICAL = 3;

    public static final int INITIATOR_APP = 1;
    public static final int INITIATOR_SENSOR = 2;
    public static final int INITIATOR_SYSTEM = 3;

    public static final int SUBTYPE_MEASURMENTS = 1;

    public final String version = "0.927";

    @SerializedName("app")
    public final AlarmApp alarmApp;

    public final String title;

    public final String message;

    public SnaAlarmDetails details;

    public final int severity;

    public final long timestamp;

    public final int type;

    /**
     * Boxed so it stays null when the alarm is built without details.
     */
    public final Integer subtype;

    public final AbsInitiator initiator;

    @SerializedName("sna_project")
    public String snaProject;


    public DateTime dateTime;

    @SerializedName("sna_id")
    public String snaId;


    SnaAlarm(AlarmApp alarmApp, String title, String message, SnaAlarmDetails details, int severity, int type,
             Integer subtype, long timestamp, AbsInitiator initiator, String snaProjectId) {
        this.alarmApp = alarmApp;
        this.title = title;
        this.message = message;
        this.severity = severity;
        this.timestamp = timestamp;
        this.type = type;
        this.details = details;
        this.subtype = subtype;
        this.initiator = initiator;
        this.snaProject = snaProjectId;
    }

    /**
     * Copies the constructor-set fields into a new instance. Nested objects such as details and
     * initiator are shared, not duplicated.
     */
    public SnaAlarm(SnaAlarm alarm) {
        this.alarmApp =  alarm.alarmApp;
        this.title = alarm.title;
        this.message = alarm.message;
        this.details = alarm.details;
        this.severity =  alarm.severity;
        this.timestamp = alarm.timestamp;
        this.type = alarm.type;
        this.subtype = alarm.subtype;
        this.initiator = alarm.initiator;
        this.snaProject = alarm.snaProject;
    }

    /**
     * Builds a new Gson from AlarmGsonFactory on each call, so whatever that factory configures
     * applies to both reading and writing.
     */
    public static SnaAlarm fromJson(String jsonAlarm) {
        return AlarmGsonFactory.createGson().fromJson(jsonAlarm, SnaAlarm.class);
    }

    public String toJson() {
        return AlarmGsonFactory.createGson().toJson(this, SnaAlarm.class);
    }

    /**
     * Returns the full JSON, so logging an alarm prints every serialized field.
     */
    @Override
    public String toString() {
        return toJson();
    }
}
