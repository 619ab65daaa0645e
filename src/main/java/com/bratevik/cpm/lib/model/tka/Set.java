/*
 * Maps one Set element of an ExerciseReport: a numeric id and a timestamp attribute, the log file
 * name, the rep count, extension and flexion times as doubles, and maximum angles as ints.
 */
package com.bratevik.cpm.lib.model.tka;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root
public class Set {
    @Attribute
    public int id;
    /**
     * The attribute name is matched exactly as written, capitals included. The value stays an
     * unparsed string rather than a date.
     */
    @Attribute(name = "DateAndTIme")
    public String dateAndTime;
    @Element(name = "LogFileName")
    public String logFileName;
    @Element(name = "Rep")
    public int rep;
    @Element(name = "ExtensionTime")
    public double extensionTime;
    @Element(name = "FlexionTime")
    public double flexionTime;
    @Element(name = "MaxExtensionAngle")
    public int maxExtensionAngle;
    @Element(name = "MaxFlexionAngle")
    public int maxFlexionAngle;

    @Override
    public String toString() {
        return "Set{" +
                "id=" + id +
                ", dateAndTime='" + dateAndTime + '\'' +
                ", logFileName='" + logFileName + '\'' +
                ", rep=" + rep +
                ", extensionTime=" + extensionTime +
                ", flexionTime=" + flexionTime +
                ", maxExtensionAngle=" + maxExtensionAngle +
                ", maxFlexionAngle=" + maxFlexionAngle +
                '}';
    }
}
