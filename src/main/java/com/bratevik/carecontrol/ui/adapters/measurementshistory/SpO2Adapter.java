/*
 * Measurement-history list for oxygen saturation readings. Each row's value is the saturation
 * number as text; the base adapter adds the unit and the date.
 */
package com.bratevik.carecontrol.ui.adapters.measurementshistory;

import android.support.annotation.NonNull;

import com.bratevik.cpm.lib.model.SpO2;

import java.util.List;

public class SpO2Adapter extends MHBaseAdapter {

    private List<SpO2> mList;

    public SpO2Adapter(@NonNull List<SpO2> list) {
        mList = list;
    }

    @Override
    protected SpO2 getItem(int position){
        return mList.get(position);
    }

    @Override
    protected String getValueString(int position){
        return String.valueOf(mList.get(position).getOxygenSaturation());
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }
}
