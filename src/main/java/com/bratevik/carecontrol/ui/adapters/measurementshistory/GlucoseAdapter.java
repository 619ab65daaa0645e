/*
 * Measurement-history list for glucose readings. Each row's value is the glucose number as text;
 * the base adapter appends the unit and formats the date.
 */
package com.bratevik.carecontrol.ui.adapters.measurementshistory;

import android.support.annotation.NonNull;

import com.bratevik.cpm.lib.model.Glucose;

import java.util.List;

public class GlucoseAdapter extends MHBaseAdapter {

    private List<Glucose> mList;

    public GlucoseAdapter(@NonNull List<Glucose> list) {
        mList = list;
    }

    @Override
    protected Glucose getItem(int position){
        return mList.get(position);
    }

    @Override
    protected String getValueString(int position){
        return String.valueOf(mList.get(position).getGlucose());
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }
}
