/*
 * Timed measurement holding a duration whose unit is either seconds or milliseconds, with a
 * formatter that renders it as hours, minutes and seconds.
 */
package com.bratevik.cpm.lib.model;

import java.util.Locale;

public class Tug extends BaseMeasurement {

    public static final String UNIT_MILLI_SECONDS = "ms";
    public static final String UNIT_SECONDS = "s";

    private long duration;

    public Tug() {

    }

    public Tug(long time, String unit, long duration){
        super(time, unit);
        this.duration = duration;
    }

    public long getDuration() {
        return duration;
    }

    public String getStringRepresentation() {
        return getStringRepresentation(duration, getUnit());
    }

    /**
     * Only the exact unit "s" is read as seconds; any other unit, null included, is read as
     * milliseconds. For example 3725 s gives 01:02:05, and 3725450 ms gives 01:02:05.4, since the
     * fraction is tenths of a second (450 / 100 = 4, truncated). Hours are not wrapped at 24.
     */
    public static String getStringRepresentation(long duration, String unit) {

        if (unit != null && unit.equals(UNIT_SECONDS)) {
            int h = (int) (duration / 60 / 60);
            duration -= h * 60 * 60;
            int min = (int) (duration / 60);
            duration -= min * 60;
            int s = (int) duration;
            return String.format(Locale.getDefault(), "%02d:%02d:%02d", h, min, s);

        } else {
            int h = (int) (duration / 1000 / 60 / 60);
            duration -= h * 60 * 60 * 1000;
            int m = (int) (duration / 1000 / 60);
            duration -= m * 60 * 1000;
            int s = (int) (duration / 1000);
            duration -= s * 1000;
            int ms;
            ms = (int) (duration / 100);
            return String.format(Locale.getDefault(), "%02d:%02d:%02d.%d", h, m, s, ms);
        }
    }


}
