package com.bratevik.cpm.lib.model;

import org.joda.time.DateTime;

/**
 * Combines MeasurementContainer with steps sum for period and DateTimes
 */
public class StepsSum {

    /**
     * Public and unset until assigned: time, from and lastMeasurement start null, sum at 0.
     */
    public DateTime time, from;
    public int sum;
    public MeasurementContainer lastMeasurement;
}
