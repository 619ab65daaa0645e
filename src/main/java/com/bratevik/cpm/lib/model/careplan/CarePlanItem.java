package com.bratevik.cpm.lib.model.careplan;

import com.google.gson.annotations.SerializedName;

/**
 * care plan item represent one step in the list
 */
public class CarePlanItem {

    public int position;
    public String subType;

    /**
     * Read from the JSON key typeCode. getMeasurementType returns this same value.
     */
    @SerializedName("typeCode") public int measurementId;
    /**
     * Describe time of check/send.
     */
    public Timing timing;


    /**
     * Alert and alarm bounds for this step, plus how far back they look.
     */
    public ThresholdCheck thresholdCheck;
    public ThresholdDepth thresholdDepth;

    public int getMeasurementType() {
        return measurementId;
    }
}
