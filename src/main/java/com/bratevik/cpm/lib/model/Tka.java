/*
 * Measurement that bundles a device alarm report, an exercise report, a patient alarm report and a
 * map of named strings under the key datFiles, on top of the inherited time and unit. The reports
 * stay null until set; only the map has a starting value.
 */
package com.bratevik.cpm.lib.model;

import com.google.gson.annotations.SerializedName;
import com.bratevik.cpm.lib.model.tka.DeviceAlarmReport;
import com.bratevik.cpm.lib.model.tka.ExerciseReport;
import com.bratevik.cpm.lib.model.tka.PatientAlarmReport;

import java.util.HashMap;

public class Tka extends BaseMeasurement {

    /**
     * The Gson SerializedName annotations fix the JSON key names, so renaming these m-prefixed
     * fields does not change the serialized form.
     */
    @SerializedName("deviceAlarmReport")
    private DeviceAlarmReport mDeviceAlarmReport;
    @SerializedName("exerciseReport")
    private ExerciseReport mExerciseReport;
    @SerializedName("patientAlarmReport")
    private PatientAlarmReport mPatientAlarmReport;
    /**
     * Starts as an empty map; setDatFiles replaces the reference, and getDatFiles returns it
     * without copying.
     */
    @SerializedName("datFiles")
    private HashMap<String, String> mDatFiles = new HashMap<>();

    public Tka() {
    }

    public Tka(long time, String unit) {
        super(time, unit);
    }

    public ExerciseReport getExerciseReport() {
        return mExerciseReport;
    }

    public void setExerciseReport(ExerciseReport exerciseReport) {
        mExerciseReport = exerciseReport;
    }

    public DeviceAlarmReport getDeviceAlarmReport() {
        return mDeviceAlarmReport;
    }

    public void setDeviceAlarmReport(DeviceAlarmReport deviceAlarmReport) {
        mDeviceAlarmReport = deviceAlarmReport;
    }

    public PatientAlarmReport getPatientAlarmReport() {
        return mPatientAlarmReport;
    }

    public void setPatientAlarmReport(PatientAlarmReport patientAlarmReport) {
        mPatientAlarmReport = patientAlarmReport;
    }

    public HashMap<String, String> getDatFiles() {
        return mDatFiles;
    }

    public void setDatFiles(HashMap<String, String> datFiles) {
        mDatFiles = datFiles;
    }
}
