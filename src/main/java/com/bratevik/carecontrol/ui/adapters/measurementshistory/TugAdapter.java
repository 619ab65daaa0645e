/*
 * Supplies Tug records as rows to the measurement-history base adapter, which asks by position for
 * an item, its display text and the row count; all three read the list given to the constructor.
 */
package com.bratevik.carecontrol.ui.adapters.measurementshistory;

import android.support.annotation.NonNull;

import com.bratevik.cpm.lib.model.Tug;

import java.util.List;

public class TugAdapter extends MHBaseAdapter {

    //---------------------------------------------------------------------------------------------
    private List<Tug> mList;

    //---------------------------------------------------------------------------------------------
    public TugAdapter(@NonNull List<Tug> list) {
        // Keeps the caller's list reference rather than a copy, so later changes to that list show
        // up in the rows.
        mList = list;
    }

    //---------------------------------------------------------------------------------------------
    @Override
    protected Tug getItem(int position) {
        return mList.get(position);
    }

    //---------------------------------------------------------------------------------------------
    @Override
    protected String getValueString(int position) {
        // Row text comes wholly from the record's own getStringRepresentation, so the way a Tug
        // row reads is decided in the model, not in this adapter.
        Tug tug = getItem(position);
        return tug.getStringRepresentation();
    }

    //---------------------------------------------------------------------------------------------
    @Override
    public int getItemCount() {
        return mList.size();
    }

}
