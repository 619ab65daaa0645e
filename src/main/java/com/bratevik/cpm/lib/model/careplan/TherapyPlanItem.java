/*
 * One step of a therapy plan: position, subtype, measurement id, file URL and id, last update
 * time, and threshold settings; unlike survey items it has no Timing.
 */
package com.bratevik.cpm.lib.model.careplan;

import com.google.gson.annotations.SerializedName;

import org.joda.time.DateTime;

public class TherapyPlanItem {

    public int position;
    public String subType;
    /**
     * Read from the JSON key "typeCode" and returned by getMeasurementType.
     */
    @SerializedName("typeCode")
    public int measurementId;
    public DateTime lastUpdatedDate;
    public String fileUrl;
    public String fileId;

    public ThresholdCheck thresholdCheck;
    public ThresholdDepth thresholdDepth;

    public int getMeasurementType() {
        return measurementId;
    }

}
