/*
 * Values for a day-night setup option: one Range for day and one for night.
 */
package com.bratevik.cpm.lib.model.careplan;

public class SetupOptionValueDayNight extends SetupOptionValueBase {

    public Range day;
    public Range night;

}
