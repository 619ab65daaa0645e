/*
 * Parses a colon-separated time of day such as "8:30" into hours and minutes and gives the total
 * in minutes.
 */
package com.bratevik.cpm.lib.model.careplan;

/**
 * Simple type to handle common time of day
 */
public class Time {
    public String time;
    public int hours;
    public int minutes;

    public Time(String time) {
        this.time = time;
        String[] splits = time.split(":");
        // With fewer than two parts, as in "830", hours and minutes stay 0; a non-numeric part
        // makes Integer.valueOf throw NumberFormatException.
        if(splits.length > 1){
            hours = Integer.valueOf(splits[0]);
            minutes = Integer.valueOf(splits[1]);
        }
    }
    public String getTime() {
        return time;
    }
    public int getHours() {
        return hours;
    }

    public int getMinutes() {
        return minutes;
    }

    /**
     * Example: "8:30" gives 8 * 60 + 30 = 510.
     */
    public int getMinutesSum(){
        return getHours() * 60 + getMinutes();
    }
}
