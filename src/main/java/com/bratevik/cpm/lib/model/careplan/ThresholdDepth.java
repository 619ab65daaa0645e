/*
 * Pairs a depth type, either a count of measurements or a period in days, hours or minutes, with
 * its amount held as a ThresholdDepthValueBase, whose integer form is ThresholdDepthValueInt.
 */
package com.bratevik.cpm.lib.model.careplan;

import android.support.annotation.StringDef;

public class ThresholdDepth {

    @StringDef({
            TYPE_MEASUREMENTS, TYPE_PERIOD_DAYS, TYPE_PERIOD_HOURS, TYPE_PERIOD_MINUTES
    })
    public @interface ThresholdDepthType{}

    public static final String TYPE_MEASUREMENTS = "measurements";
    public static final String TYPE_PERIOD_DAYS = "period-days";
    public static final String TYPE_PERIOD_HOURS = "period-hours";
    public static final String TYPE_PERIOD_MINUTES = "period-minutes";

    public @ThresholdDepthType String type;
    public ThresholdDepthValueBase value;
}
