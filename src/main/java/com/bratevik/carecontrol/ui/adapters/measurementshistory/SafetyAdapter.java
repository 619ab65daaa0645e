/*
 * Measurement-history list for safety events. Each row reads "object at location". When the RSSI
 * preference is on it adds the signal strength and battery percent, e.g. " (-65, 80%)".
 */
package com.bratevik.carecontrol.ui.adapters.measurementshistory;

import android.support.annotation.NonNull;

import com.bratevik.carecontrol.utils.CcPrefUtil;
import com.bratevik.cpm.lib.model.BaseMeasurement;
import com.bratevik.cpm.lib.model.Safety;

import java.util.List;

public class SafetyAdapter extends MHBaseAdapter {

    private List<Safety> mList;

    public SafetyAdapter(@NonNull List<Safety> list) {
        mList = list;
    }

    @Override
    protected BaseMeasurement getItem(int position){
        return mList.get(position);
    }

    @Override
    protected String getValueString(int position){
        Safety safety = mList.get(position);
        String r  = safety.getObject() + " at " + safety.getLocation();
        if(CcPrefUtil.showRSSI()) r+= " (" + safety.getRssi() + ", "+ safety.getBattery() +"%)";
        return r;
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }
}
