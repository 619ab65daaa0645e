/*
 * Maps the exercise configuration to XML with Simple XML. id is written as an attribute of the
 * Configuration element, and every other field as a child element with the lowercase name given in
 * its annotation. Instances are filled either by Persister through the no-arg constructor or by
 * copying a Config field by field. The two socket ids have no Config counterpart, so copying
 * leaves them null.
 */
package com.bratevik.tkalib.io.model;

import android.support.annotation.NonNull;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "Configuration")
public class SironaConfiguration {

    /**
     * The socket ids are set only by deserialization or direct assignment; the Config copy
     * constructor never touches them.
     */
    @Element(name = "lowersocketid")
    public String lowerSocketId;
    @Element(name = "uppersocketid")
    public String upperSocketId;
    /**
     * No name is given, so Simple uses the field name id for the attribute.
     */
    @Attribute
    public String id;
    @Element(name = "exercisename")
    public String exerciseName;
    @Element(name = "startangle")
    public int startAngle;
    @Element(name = "stopangle")
    public int stopAngle;
    /**
     * No name in the annotation, so the element names default to the field names sets and reps.
     */
    @Element
    public int sets;
    @Element
    public int reps;
    @Element(name = "extensiontime")
    public int extensionTime;
    @Element(name = "flexiontime")
    public int flexionTime;
    @Element(name = "alarmsetsyellow")
    public double alarmSetsYellow;
    @Element(name = "alarmsetsred")
    public double alarmSetsRed;
    @Element(name = "syncperformancealarm")
    public double syncPerformanceAlarm;
    @Element(name = "angleperformancealarm")
    public int anglePerformanceAlarm;
    @Element(name = "persistentpatientalarm")
    public int persistentPatientAlarm;
    @Element(name = "persistentdevicealarm")
    public int persistentDeviceAlarm;
    @Element(name = "batterycapacityyellowalarmlimit")
    public double batteryCapacityYellowAlarmLimit;
    @Element(name = "batterycapacityredalarmlimit")
    public double batteryCapacityRedAlarmLimit;
    @Element(name = "exercisetimeout")
    public int exerciseTimeout;
    @Element(name = "restdurationbetweensets")
    public int restDurationBetweenSets;

    public SironaConfiguration() {
        // org.simpleframework.xml.core.Persister requires default constructor
    }

    /**
     * Copies each shared field one to one without validation, so out-of-range settings pass
     * through unchanged. defaultConfig is annotated as non-null.
     */
    public SironaConfiguration(@NonNull Config defaultConfig) {
        id = defaultConfig.id;
        exerciseName = defaultConfig.exerciseName;
        startAngle = defaultConfig.startAngle;
        stopAngle = defaultConfig.stopAngle;
        sets = defaultConfig.sets;
        reps = defaultConfig.reps;
        extensionTime = defaultConfig.extensionTime;
        flexionTime = defaultConfig.flexionTime;
        alarmSetsYellow = defaultConfig.alarmSetsYellow;
        alarmSetsRed = defaultConfig.alarmSetsRed;
        syncPerformanceAlarm = defaultConfig.syncPerformanceAlarm;
        anglePerformanceAlarm = defaultConfig.anglePerformanceAlarm;
        persistentPatientAlarm = defaultConfig.persistentPatientAlarm;
        persistentDeviceAlarm = defaultConfig.persistentDeviceAlarm;
        batteryCapacityYellowAlarmLimit = defaultConfig.batteryCapacityYellowAlarmLimit;
        batteryCapacityRedAlarmLimit = defaultConfig.batteryCapacityRedAlarmLimit;
        exerciseTimeout = defaultConfig.exerciseTimeout;
        restDurationBetweenSets = defaultConfig.restDurationBetweenSets;
    }


    /**
     * Lists all fields for logging, including both socket ids, with the string values quoted.
     */
    @Override
    public String toString() {
        return "SironaConfiguration{" +
                "id='" + id + '\'' +
                ", exerciseName='" + exerciseName + '\'' +
                ", lowerSocketId='" + lowerSocketId + '\'' +
                ", upperSocketId='" + upperSocketId + '\'' +
                ", startAngle=" + startAngle +
                ", stopAngle=" + stopAngle +
                ", sets=" + sets +
                ", reps=" + reps +
                ", extensionTime=" + extensionTime +
                ", flexionTime=" + flexionTime +
                ", alarmSetsYellow=" + alarmSetsYellow +
                ", alarmSetsRed=" + alarmSetsRed +
                ", syncPerformanceAlarm=" + syncPerformanceAlarm +
                ", anglePerformanceAlarm=" + anglePerformanceAlarm +
                ", persistentPatientAlarm=" + persistentPatientAlarm +
                ", persistentDeviceAlarm=" + persistentDeviceAlarm +
                ", batteryCapacityYellowAlarmLimit=" + batteryCapacityYellowAlarmLimit +
                ", batteryCapacityRedAlarmLimit=" + batteryCapacityRedAlarmLimit +
                ", exerciseTimeout=" + exerciseTimeout +
                ", restDurationBetweenSets=" + restDurationBetweenSets +
                '}';
    }
}
