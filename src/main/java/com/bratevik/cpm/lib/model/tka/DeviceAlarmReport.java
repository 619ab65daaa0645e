/*
 * Maps a PatientExerciseLogID root element that carries an id, a SironaRev attribute and one
 * nested DeviceAlarm. ExerciseReport and PatientAlarmReport use the same root name, so the caller
 * chooses which class a document is read into.
 */
package com.bratevik.cpm.lib.model.tka;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "PatientExerciseLogID")
public class DeviceAlarmReport {
    @Attribute
    public String id;
    @Attribute(name = "SironaRev")
    public String sironaRev;
    @Element(name = "DeviceAlarm")
    public DeviceAlarm deviceAlarm;

    @Override
    public String toString() {
        return "DeviceAlarmReport{" +
                "id='" + id + '\'' +
                ", sironaRev='" + sironaRev + '\'' +
                ", deviceAlarm=" + deviceAlarm +
                '}';
    }
}
