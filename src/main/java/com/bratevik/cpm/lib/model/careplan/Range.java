/*
 * A span of the day given by two Time values, from and to.
 */
package com.bratevik.cpm.lib.model.careplan;

public class Range {
    public Time from;
    public Time to;
}
