/*
 * One step of a survey plan: its position, subtype, measurement id, file name and id, last update
 * time, Timing, and its ThresholdCheck and ThresholdDepth settings.
 */
package com.bratevik.cpm.lib.model.careplan;

import com.google.gson.annotations.SerializedName;

import org.joda.time.DateTime;

public class SurveyPlanItem {


    public int position;
    public String subType;
    /**
     * Read from the JSON key "typeCode"; getMeasurementType returns this same value.
     */
    @SerializedName("typeCode")
    public int measurementId;
    public DateTime lastUpdatedDate;
    public String fileName;
    public String fileId;
    public Timing timing;

    public ThresholdCheck thresholdCheck;
    public ThresholdDepth thresholdDepth;


    public int getMeasurementType() {
        return measurementId;
    }
}
