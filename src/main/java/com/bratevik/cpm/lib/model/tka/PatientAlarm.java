/*
 * Maps a PatientAlarm element nested in PatientAlarmReport: an id attribute plus alarm values for
 * sets and for angle and sync performance in extension and flexion.
 */
package com.bratevik.cpm.lib.model.tka;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root
public class PatientAlarm {
    @Attribute
    public String id;
    /**
     * All alarm values are kept as raw strings with no parsing, so any text is accepted. Each
     * element is still required under the Simple XML default, so a missing one fails the read.
     */
    @Element(name = "AlarmSets")
    public String alarmSets;
    @Element(name = "AlarmAnglePerformanceExtension")
    public String alarmAnglePerformanceExtension;
    @Element(name = "AlarmAnglePerformanceFlexion")
    public String alarmAnglePerformanceFlexion;
    @Element(name = "AlarmSyncPerformanceFlexion")
    public String alarmSyncPerformanceFlexion;
    @Element(name = "AlarmSyncPerformanceExtension")
    public String alarmSyncPerformanceExtension;

    @Override
    public String toString() {
        return "PatientAlarm{" +
                "id='" + id + '\'' +
                ", alarmSets='" + alarmSets + '\'' +
                ", alarmAnglePerformanceExtension='" + alarmAnglePerformanceExtension + '\'' +
                ", alarmAnglePerformanceFlexion='" + alarmAnglePerformanceFlexion + '\'' +
                ", alarmSyncPerformanceFlexion='" + alarmSyncPerformanceFlexion + '\'' +
                ", alarmSyncPerformanceExtension='" + alarmSyncPerformanceExtension + '\'' +
                '}';
    }
}
