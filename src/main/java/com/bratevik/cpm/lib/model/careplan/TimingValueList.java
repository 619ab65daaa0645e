/*
 * Decides whether any listed time of day falls after the last run and at or before now.
 */
package com.bratevik.cpm.lib.model.careplan;

import java.util.Calendar;
import java.util.List;

public class TimingValueList extends TimingValueBase {
    public List<Time> list;

    @Override
    public boolean isNeedToExecute(long lastExecuteMillis, long nowMillis) {
        boolean result = false;
        // Each listed time is placed on the current day taken from the device clock, at whole
        // minutes, since seconds and milliseconds are zeroed.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        for(Time item : list) {
            calendar.set(Calendar.HOUR_OF_DAY, item.getHours());
            calendar.set(Calendar.MINUTE, item.getMinutes());
            long itemMillis = calendar.getTimeInMillis();
            // Example: last run 08:00, now 12:15, list [09:00, 14:00] gives true from 09:00; an
            // empty list gives false.
            if(itemMillis > lastExecuteMillis && itemMillis <= nowMillis){
                result = true;
                break;
            }
        }
        return result;
    }
}
