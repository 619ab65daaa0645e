/*
 * Measurement-history list for blood pressure readings. Each row's value reads systolic over
 * diastolic, e.g. "120 / 80", and the base adapter then adds the unit and the date.
 */
package com.bratevik.carecontrol.ui.adapters.measurementshistory;

import android.support.annotation.NonNull;

import com.bratevik.cpm.lib.model.BloodPressure;

import java.util.List;

public class BloodPressureAdapter extends MHBaseAdapter {

    private List<BloodPressure> mList;

    public BloodPressureAdapter(@NonNull List<BloodPressure> list) {
        mList = list;
    }

    @Override
    protected BloodPressure getItem(int position){
        return mList.get(position);
    }

    @Override
    protected String getValueString(int position){
        BloodPressure bloodPressure = mList.get(position);
        return bloodPressure.getSystolic() + " / " + bloodPressure.getDiastolic();
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }
}
