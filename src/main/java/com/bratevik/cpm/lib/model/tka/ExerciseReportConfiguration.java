/*
 * Maps the Configuration element of an exercise report: the required numbers of sets and reps, and
 * the required extension and flexion times and angles, all bound to int.
 */
package com.bratevik.cpm.lib.model.tka;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "Configuration")
public class ExerciseReportConfiguration {
    @Element(name = "SetsRequired")
    public int setsRequired;
    /**
     * Element names are matched exactly as written, so this field binds to RepsRequires as
     * spelled. Every value in this class must parse as an integer or the read fails.
     */
    @Element(name = "RepsRequires")
    public int repsRequires;
    @Element(name = "ExtensionTimeRequired")
    public int extensionTimeRequired;
    @Element(name = "FlexionTimeRequired")
    public int flexionTimeRequired;
    @Element(name = "ExtensionAngleRequired")
    public int extensionAngleRequired;
    @Element(name = "FlexionAngleRequired")
    public int flexionAngleRequired;

    @Override
    public String toString() {
        return "ExerciseReportConfiguration{" +
                "setsRequired=" + setsRequired +
                ", repsRequires=" + repsRequires +
                ", extensionTimeRequired=" + extensionTimeRequired +
                ", flexionTimeRequired=" + flexionTimeRequired +
                ", extensionAngleRequired=" + extensionAngleRequired +
                ", flexionAngleRequired=" + flexionAngleRequired +
                '}';
    }
}
