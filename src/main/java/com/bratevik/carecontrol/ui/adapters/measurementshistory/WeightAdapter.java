/*
 * Supplies weight readings as rows to the measurement-history base adapter, which asks by position
 * for an item, its display text and the row count; all three read the list given to the
 * constructor.
 */
package com.bratevik.carecontrol.ui.adapters.measurementshistory;

import android.support.annotation.NonNull;

import com.bratevik.cpm.lib.model.Weight;

import java.util.List;

public class WeightAdapter extends MHBaseAdapter {

    //---------------------------------------------------------------------------------------------
    private List<Weight> mList;

    //---------------------------------------------------------------------------------------------
    public WeightAdapter(@NonNull List<Weight> list) {
        // Keeps the caller's list reference rather than a copy, so later changes to that list show
        // up in the rows.
        mList = list;
    }

    //---------------------------------------------------------------------------------------------
    @Override
    protected Weight getItem(int position) {
        return mList.get(position);
    }

    //---------------------------------------------------------------------------------------------
    @Override
    protected String getValueString(int position) {
        // String.valueOf renders the reading as plain text, with no unit or rounding added here.
        return String.valueOf(mList.get(position).getWeight());
    }

    //---------------------------------------------------------------------------------------------
    @Override
    public int getItemCount() {
        return mList.size();
    }

}
