/*
 * Reads three XML report kinds with Simple XML: an exercise log with its required configuration
 * and performed sets, a patient alarm and a device alarm. All three share the PatientExerciseLogID
 * root element with id and SironaRev attributes. The test checks that element text maps to int,
 * double and String fields.
 */
package com.bratevik.cpm.lib.model.tka;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.simpleframework.xml.core.Persister;

public class TkaReportXmlTest {
    /**
     * The %s receives the report's body element, so the three reads differ only below the root.
     */
    private static final String ROOT = "<PatientExerciseLogID id=\"P1\" SironaRev=\"2\">%s</PatientExerciseLogID>";

    @Test
    public void readsExerciseReportAndAlarms() throws Exception {
        // A single Persister reads all three report classes.
        Persister persister = new Persister();
        // Simple XML matches by name, so each element and attribute here has to match the model's
        // mapping letter for letter.
        ExerciseReport exercise = persister.read(ExerciseReport.class, String.format(ROOT, """
                <Configuration><SetsRequired>3</SetsRequired><RepsRequires>10</RepsRequires>
                 <ExtensionTimeRequired>5</ExtensionTimeRequired><FlexionTimeRequired>6</FlexionTimeRequired>
                 <ExtensionAngleRequired>0</ExtensionAngleRequired><FlexionAngleRequired>90</FlexionAngleRequired></Configuration>
                <Set id="1" DateAndTIme="2017-07-14 10:00"><LogFileName>a.dat</LogFileName><Rep>9</Rep>
                 <ExtensionTime>4.5</ExtensionTime><FlexionTime>5.5</FlexionTime>
                 <MaxExtensionAngle>2</MaxExtensionAngle><MaxFlexionAngle>95</MaxFlexionAngle></Set>
                <Set id="2" DateAndTIme="2017-07-14 10:05"><LogFileName>b.dat</LogFileName><Rep>10</Rep>
                 <ExtensionTime>4</ExtensionTime><FlexionTime>5</FlexionTime>
                 <MaxExtensionAngle>1</MaxExtensionAngle><MaxFlexionAngle>99</MaxFlexionAngle></Set>"""));
        // The SironaRev attribute is kept as a string.
        assertEquals("2", exercise.sironaRev);
        assertEquals(10, exercise.configuration.repsRequires);
        // The two repeated Set elements gather into one list in document order.
        assertEquals(2, exercise.set.size());
        assertEquals("b.dat", exercise.set.get(1).logFileName);
        // The first set's "5.5" is read into a double field.
        assertEquals(5.5, exercise.set.get(0).flexionTime, 0);

        PatientAlarmReport patient = persister.read(PatientAlarmReport.class, String.format(ROOT, """
                <PatientAlarm id="A1"><AlarmSets>1</AlarmSets><AlarmAnglePerformanceExtension>0</AlarmAnglePerformanceExtension>
                 <AlarmAnglePerformanceFlexion>1</AlarmAnglePerformanceFlexion><AlarmSyncPerformanceFlexion>0</AlarmSyncPerformanceFlexion>
                 <AlarmSyncPerformanceExtension>1</AlarmSyncPerformanceExtension></PatientAlarm>"""));
        // Alarm flags are kept as the element text, not as numbers.
        assertEquals("1", patient.patientAlarm.alarmAnglePerformanceFlexion);

        DeviceAlarmReport device = persister.read(DeviceAlarmReport.class, String.format(ROOT, """
                <DeviceAlarm id="D1"><UpperAlarmBattery>1</UpperAlarmBattery><LowerAlarmBattery>0</LowerAlarmBattery>
                 <UpperSocketShimmerVersion>3</UpperSocketShimmerVersion><LowerSocketShimmerVersion>3</LowerSocketShimmerVersion>
                 <UpperSocketFirmwareVersion>1.2</UpperSocketFirmwareVersion><LowerSocketFirmwareVersion>1.2</LowerSocketFirmwareVersion>
                 <UpperSocketBatteryCapacity>80.5</UpperSocketBatteryCapacity><LowerSocketBatteryCapacity>75</LowerSocketBatteryCapacity>
                 <UpperSocketBatteryVoltage>3.7</UpperSocketBatteryVoltage><LowerSocketBatteryVoltage>3.6</LowerSocketBatteryVoltage>
                 <UpperSocketMacAddress>AA</UpperSocketMacAddress><LowerSocketMacAddress>BB</LowerSocketMacAddress></DeviceAlarm>"""));
        // A decimal capacity such as "80.5" is read as a double, and the MAC stays text.
        assertEquals(80.5, device.deviceAlarm.upperSocketBatteryCapacity, 0);
        assertEquals("BB", device.deviceAlarm.lowerSocketMacAddress);
    }
}
