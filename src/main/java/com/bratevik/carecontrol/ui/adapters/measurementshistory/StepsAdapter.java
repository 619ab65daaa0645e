/*
 * Measurement-history list for step counts built from StepsSum buckets. The constructor sorts the
 * given list in place, newest start time first, then turns it into Steps rows. In By10Minutes
 * mode, adjacent buckets with the same hour of day are summed into one row; in the other modes
 * each bucket becomes one row. A count of -1 marks a row with no data and is shown as dashes.
 * getFormattedDate prints only a day for ByDay and an hour range otherwise.
 */
package com.bratevik.carecontrol.ui.adapters.measurementshistory;

import android.support.annotation.NonNull;

import com.bratevik.carecontrol.utils.TimeUtils;
import com.bratevik.cpm.lib.model.Steps;
import com.bratevik.cpm.lib.model.StepsSum;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class StepsAdapter extends MHBaseAdapter {
    protected final DateTimeFormatter STEPS_DATE_TIME_FORMAT = DateTimeFormat.forPattern("MM/dd/yyyy HH");
    private List<Steps> mList = new ArrayList<Steps>();
    private MergingTime mMergingTime;

    public StepsAdapter(@NonNull List<StepsSum> list, MergingTime mergingTime) {
        mMergingTime = mergingTime;
        if(!list.isEmpty()) {
            // newest first
            Collections.sort(list, new Comparator<StepsSum>() {
                @Override
                public int compare(StepsSum lhs, StepsSum rhs) {
                    return rhs.from.compareTo(lhs.from);
                }
            });

            if(mergingTime == MergingTime.By10Minutes) {
                // sum the 10-minute slots of each hour into one item
                int lastHour = -1;
                Steps step = null;
                for (int i = 0; i < list.size(); i++) {
                    StepsSum stepsSum = list.get(i);
                    int hour = stepsSum.from.getHourOfDay();
                    // Only the hour of day is compared, and the list is newest first, so a new row
                    // starts whenever the hour changes and takes its newest bucket's time.
                    // Example: buckets at 14:50, 14:40 and 13:50 give one row for hour 14 and one
                    // for hour 13.
                    if(hour!=lastHour){
                        // A new row starts at -1 with an empty unit, so it shows dashes until a
                        // bucket with a measurement adds to it.
                        step = new Steps(0L, "", -1);
                        step.setTime(stepsSum.from);
                        mList.add(step);
                        lastHour = hour;
                    }

                    // Buckets without a last measurement add nothing, so an hour made only of such
                    // buckets stays at -1.
                    if(step == null || stepsSum.lastMeasurement == null) continue;
                    // The first counted bucket resets -1 to 0 before adding, e.g. sums of 120 and
                    // 80 give 200 rather than 199.
                    if(step.getSteps() == -1){
                        step.setSteps(0);
                        step.setUnit("steps");
                    }
                    step.setSteps(step.getSteps() + stepsSum.sum);

                }


            }else {
                for (StepsSum stepsSum : list) {
                    Steps dest = null;
                    if (stepsSum.lastMeasurement != null) {
                        if (stepsSum.lastMeasurement.getData() != null) {
                            // Reuses the bucket's measurement object, overwriting its count and
                            // time with the bucket's sum and start.
                            dest = (Steps) stepsSum.lastMeasurement.getData();
                            dest.setSteps(stepsSum.sum);
                            dest.setTime(stepsSum.from);
                        } else {
                            dest = new Steps(0L, "steps", stepsSum.sum);
                            dest.setTime(stepsSum.from);
                        }
                    }else {
                        // A bucket with no measurement shows its sum only when positive; zero or
                        // less becomes -1 and is shown as dashes.
                        dest = new Steps(0L, "", stepsSum.sum > 0 ? stepsSum.sum : -1);
                        dest.setTime(stepsSum.from);
                    }

                    mList.add(dest);
                }
            }
        }
    }

    @Override
    protected Steps getItem(int position){
        return mList.get(position);
    }

    @Override
    protected String getValueString(int position){
        int s = mList.get(position).getSteps();
        return s == -1 ? "----" : String.valueOf(s);
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    @Override
    protected String getFormattedDate(DateTime date) {
        // ByDay shows only the date. Other modes show an hour range, e.g. a row at hour 14 prints
        // "14-15h", and a row at hour 23 ends at "24h".
        if(mMergingTime == MergingTime.ByDay) {
            return DATE_FORMAT.print(date)+ " " + TimeUtils.getTimezoneOffsetString(date);
         }else {
                return STEPS_DATE_TIME_FORMAT.print(date) +
                        "-" + String.format(Locale.getDefault(), "%02d", (date.getHourOfDay() + 1))
                        + "h " + TimeUtils.getTimezoneOffsetString(date);

        }
    }

    /**
     * Key made of a day and an hour of day. equals and hashCode both use the two fields, so equal
     * keys hash alike.
     */
    private class TimeIndex{
        int day, hourOfDay;

        public TimeIndex(int day, int hourOfDay) {
            this.day = day;
            this.hourOfDay = hourOfDay;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            TimeIndex timeIndex = (TimeIndex) o;

            if (day != timeIndex.day) return false;
            if (hourOfDay != timeIndex.hourOfDay) return false;

            return true;
        }

        @Override
        public int hashCode() {
            int result = day;
            result = 31 * result + hourOfDay;
            return result;
        }
    }

    private class TempStepsInfo{
        int steps;
        DateTime time;
        String unit;
    }

    /**
     * By10Minutes merges buckets per hour in the constructor. ByHour and ByDay both keep one row
     * per bucket and differ only in the date format.
     */
    public enum MergingTime{ ByHour, ByDay, By10Minutes}

}
