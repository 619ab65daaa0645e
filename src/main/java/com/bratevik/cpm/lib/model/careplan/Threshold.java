/*
 * A low and high bound for one parameter named by the JSON key "type"; being boxed, either bound
 * may be null.
 */
package com.bratevik.cpm.lib.model.careplan;

import com.google.gson.annotations.SerializedName;

public class Threshold {
    public Double low;
    public Double high;

    @SerializedName("type")
    public String parameterName;
}
