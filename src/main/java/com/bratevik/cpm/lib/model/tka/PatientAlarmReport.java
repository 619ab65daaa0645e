/*
 * Maps a PatientExerciseLogID root with id and SironaRev attributes wrapping one PatientAlarm. It
 * shares its root name with the other report types, so the target class decides how a document is
 * read.
 */
package com.bratevik.cpm.lib.model.tka;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "PatientExerciseLogID")
public class PatientAlarmReport {
    @Attribute
    public String id;
    @Attribute(name = "SironaRev")
    public String sironaRev;
    @Element(name = "PatientAlarm")
    public PatientAlarm patientAlarm;

    @Override
    public String toString() {
        return "PatientAlarmReport{" +
                "id='" + id + '\'' +
                ", sironaRev='" + sironaRev + '\'' +
                ", patientAlarm=" + patientAlarm +
                '}';
    }
}
