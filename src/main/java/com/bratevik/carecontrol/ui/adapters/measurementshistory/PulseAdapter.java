/*
 * Measurement-history list for pulse readings. Each row's value is the pulse number as text; the
 * base adapter adds the unit and the date.
 */
package com.bratevik.carecontrol.ui.adapters.measurementshistory;

import android.support.annotation.NonNull;

import com.bratevik.cpm.lib.model.Pulse;

import java.util.List;

public class PulseAdapter extends MHBaseAdapter {

    private List<Pulse> mList;

    public PulseAdapter(@NonNull List<Pulse> list) {
        mList = list;
    }

    @Override
    protected Pulse getItem(int position){
        return mList.get(position);
    }

    @Override
    protected String getValueString(int position){
        return String.valueOf(mList.get(position).getPulse());
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }
}
