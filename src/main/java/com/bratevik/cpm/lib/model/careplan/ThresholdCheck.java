/*
 * Says what a measurement is compared against: a percent change, a value change or the absolute
 * value, with separate lists of alert and alarm bounds.
 */
package com.bratevik.cpm.lib.model.careplan;

import android.support.annotation.StringDef;

import java.util.List;

public class ThresholdCheck {

    @StringDef({
            TYPE_CHANGE_PERCENT, TYPE_CHANGE_VALUE, TYPE_ABSOLUTE_VALUE
    })
    public @interface ThresholdCheckType{}

    public static final String TYPE_CHANGE_PERCENT = "change-percent";
    public static final String TYPE_CHANGE_VALUE = "change-value";
    public static final String TYPE_ABSOLUTE_VALUE = "absolute-value";

    public @ThresholdCheckType String type;

    public List<Threshold> alertValues;
    public List<Threshold> alarmValues;
}
