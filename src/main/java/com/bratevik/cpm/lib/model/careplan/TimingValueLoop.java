/*
 * Decides whether any slot from the from time to the to time, spaced by step, lies after the last
 * run and at or before now.
 */
package com.bratevik.cpm.lib.model.careplan;

import java.util.Calendar;

import timber.log.Timber;

public class TimingValueLoop extends TimingValueBase {
    public Time from;
    public Time to;
    public Time step;

    @Override
    public boolean isNeedToExecute(long lastExecuteMillis, long nowMillis) {
        // Example: a step of "0:30" gives 30 * 60 * 1000 = 1,800,000 ms.
        long stepMillis = step.getMinutesSum() * 60 * 1000L;
        if(stepMillis <= 0) Timber.d("Wrong stepValue value: " + step.getTime());

        // Both ends are placed on the current day from the device clock, at whole minutes.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        calendar.set(Calendar.HOUR_OF_DAY, from.getHours());
        calendar.set(Calendar.MINUTE, from.getMinutes());
        long iterateLong = calendar.getTimeInMillis();

        calendar.set(Calendar.HOUR_OF_DAY, to.getHours());
        calendar.set(Calendar.MINUTE, to.getMinutes());
        long toTime = calendar.getTimeInMillis();

        boolean result = false;
        // If to is earlier than from, the loop never runs and the result is false.
        while(iterateLong <= toTime){
            // Slots only go up, so once one passes now no later slot can qualify.
            if(iterateLong > nowMillis) break;


            // Example: from 08:00, to 20:00, step 2:00, last run 10:00, now 13:00: 08:00 and 10:00
            // are not after the last run, but 12:00 is, so true.
            if(iterateLong > lastExecuteMillis){
                result = true;
                break;
            }

            // a non-positive step would never advance the loop
            if(stepMillis <= 0) break;

            iterateLong += stepMillis;
        }

        return result;
    }
}
