/*
 * Maps a PatientExerciseLogID root holding one Configuration element and the recorded Set
 * elements, with id and SironaRev as attributes.
 */
package com.bratevik.cpm.lib.model.tka;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "PatientExerciseLogID")
public class ExerciseReport {
    @Attribute
    public String id;
    @Attribute(name = "SironaRev")
    public String sironaRev;
    @Element(name = "Configuration")
    public ExerciseReportConfiguration configuration;
    /**
     * Inline means the Set elements sit directly under the root with no wrapper element. Set here
     * is this package's class, not java.util.Set.
     */
    @ElementList(entry = "Set", inline = true)
    public List<Set> set;

    @Override
    public String toString() {
        return "ExerciseReport{" +
                "id='" + id + '\'' +
                ", sironaRev='" + sironaRev + '\'' +
                ", configuration=" + configuration +
                ", set=" + set +
                '}';
    }
}
