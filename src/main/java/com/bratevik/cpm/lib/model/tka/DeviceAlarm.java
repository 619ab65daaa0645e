/*
 * Holds one device alarm record that the Simple XML framework fills from a DeviceAlarm element
 * nested inside DeviceAlarmReport. Each socket reading has a paired upper and lower value: battery
 * alarm, shimmer and firmware versions, battery capacity and voltage, and MAC address. The fields
 * are public and bound by annotation, so there are no setters, and toString prints every field for
 * logging.
 */
package com.bratevik.cpm.lib.model.tka;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root
public class DeviceAlarm {
    /**
     * Read from an XML attribute of the element rather than from a child element.
     */
    @Attribute
    public String id;
    @Element(name = "UpperAlarmBattery")
    public String upperAlarmBattery;
    @Element(name = "LowerAlarmBattery")
    public String lowerAlarmBattery;
    @Element(name = "UpperSocketShimmerVersion")
    public String upperSocketShimmerVersion;
    @Element(name = "LowerSocketShimmerVersion")
    public String lowerSocketShimmerVersion;
    @Element(name = "UpperSocketFirmwareVersion")
    public String upperSocketFirmwareVersion;
    @Element(name = "LowerSocketFirmwareVersion")
    public String lowerSocketFirmwareVersion;
    /**
     * Capacity and voltage are bound to double, so their element text must parse as a number.
     * Versions and MAC addresses stay as raw strings.
     */
    @Element(name = "UpperSocketBatteryCapacity")
    public double upperSocketBatteryCapacity;
    @Element(name = "LowerSocketBatteryCapacity")
    public double lowerSocketBatteryCapacity;
    @Element(name = "UpperSocketBatteryVoltage")
    public double upperSocketBatteryVoltage;
    @Element(name = "LowerSocketBatteryVoltage")
    public double lowerSocketBatteryVoltage;
    @Element(name = "UpperSocketMacAddress")
    public String upperSocketMacAddress;
    @Element(name = "LowerSocketMacAddress")
    public String lowerSocketMacAddress;

    @Override
    public String toString() {
        return "DeviceAlarm{" +
                "id='" + id + '\'' +
                ", upperAlarmBattery='" + upperAlarmBattery + '\'' +
                ", lowerAlarmBattery='" + lowerAlarmBattery + '\'' +
                ", upperSocketShimmerVersion='" + upperSocketShimmerVersion + '\'' +
                ", lowerSocketShimmerVersion='" + lowerSocketShimmerVersion + '\'' +
                ", upperSocketFirmwareVersion='" + upperSocketFirmwareVersion + '\'' +
                ", lowerSocketFirmwareVersion='" + lowerSocketFirmwareVersion + '\'' +
                ", upperSocketBatteryCapacity=" + upperSocketBatteryCapacity +
                ", lowerSocketBatteryCapacity=" + lowerSocketBatteryCapacity +
                ", upperSocketBatteryVoltage=" + upperSocketBatteryVoltage +
                ", lowerSocketBatteryVoltage=" + lowerSocketBatteryVoltage +
                ", upperSocketMacAddress='" + upperSocketMacAddress + '\'' +
                ", lowerSocketMacAddress='" + lowerSocketMacAddress + '\'' +
                '}';
    }
}
