/*
 * Supplies temperature readings as rows to the measurement-history base adapter, which asks by
 * position for an item, its display text and the row count; all three read the one list given to
 * the constructor.
 */
package com.bratevik.carecontrol.ui.adapters.measurementshistory;

import android.support.annotation.NonNull;

import com.bratevik.cpm.lib.model.Temperature;

import java.util.List;

public class TemperatureAdapter extends MHBaseAdapter {

    //---------------------------------------------------------------------------------------------
    private List<Temperature> mList;

    //---------------------------------------------------------------------------------------------
    public TemperatureAdapter(@NonNull List<Temperature> list) {
        // Keeps the caller's list reference rather than a copy, so changes made to that list later
        // show up in the row count and row text.
        mList = list;
    }

    //---------------------------------------------------------------------------------------------
    @Override
    protected Temperature getItem(int position) {
        return mList.get(position);
    }

    //---------------------------------------------------------------------------------------------
    @Override
    protected String getValueString(int position) {
        // String.valueOf renders the reading as plain text, with no unit or rounding added here.
        return String.valueOf(mList.get(position).getTemperature());
    }

    //---------------------------------------------------------------------------------------------
    @Override
    public int getItemCount() {
        return mList.size();
    }

}
