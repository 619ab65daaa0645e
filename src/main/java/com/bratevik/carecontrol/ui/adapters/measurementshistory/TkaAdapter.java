package com.bratevik.carecontrol.ui.adapters.measurementshistory;

import android.support.annotation.NonNull;

import com.bratevik.cpm.lib.model.Tka;
import com.bratevik.cpm.lib.model.tka.ExerciseReport;
import com.bratevik.cpm.lib.model.tka.Set;

import java.util.List;

/**
 * Adapter for Tka entries. Each row shows the largest angles found across all sets of the entry's
 * exercise report.
 */
public class TkaAdapter extends MHBaseAdapter {

    //---------------------------------------------------------------------------------------------
    private List<Tka> mList;

    //---------------------------------------------------------------------------------------------
    public TkaAdapter(@NonNull List<Tka> list) {
        mList = list;
    }

    //---------------------------------------------------------------------------------------------
    @Override
    protected Tka getItem(int position) {
        return mList.get(position);
    }

    //---------------------------------------------------------------------------------------------
    @Override
    protected String getValueString(int position) {
        // Returns null when the report or its set list is missing or empty, so callers must accept
        // null row text.
        Tka tka = getItem(position);
        ExerciseReport exerciseReport = tka.getExerciseReport();
        if (exerciseReport != null) {
            List<Set> set = exerciseReport.set;
            if (set != null && !set.isEmpty()) {
                // Starting at Integer.MIN_VALUE lets any real angle, even a negative one, replace
                // it. The list holds at least one set, so both values are always replaced.
                int extensionAngle = Integer.MIN_VALUE;
                int flexionAngle = Integer.MIN_VALUE;

                // Each maximum is taken on its own, so the two may come from different sets. For
                // example, (EA 5, FA 90) and (EA 10, FA 85) give "EA:10, FA:90".
                for (Set result : set) {
                    if (result.maxExtensionAngle > extensionAngle) {
                        extensionAngle = result.maxExtensionAngle;
                    }
                    if (result.maxFlexionAngle > flexionAngle) {
                        flexionAngle = result.maxFlexionAngle;
                    }
                }
                return ("EA:" + extensionAngle + ", FA:" + flexionAngle);
            }
        }
        return null;
    }

    //---------------------------------------------------------------------------------------------
    @Override
    public int getItemCount() {
        return mList.size();
    }

}
