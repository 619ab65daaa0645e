/*
 * Measurement-history list for presence events. Each row shows the location and, when the RSSI
 * preference is on, the signal strength and appearance in brackets, e.g. "Kitchen (-70,3)".
 */
package com.bratevik.carecontrol.ui.adapters.measurementshistory;

import android.support.annotation.NonNull;

import com.bratevik.carecontrol.utils.CcPrefUtil;
import com.bratevik.cpm.lib.model.BaseMeasurement;
import com.bratevik.cpm.lib.model.Presence;

import java.util.List;

import org.joda.time.DateTime;

public class PresenceAdapter extends MHBaseAdapter {

    private List<Presence> mList;

    public PresenceAdapter(@NonNull List<Presence> list) {
        mList = list;
    }

    @Override
    protected Presence getItem(int position){
        return mList.get(position);
    }

    @Override
    protected String getValueString(int position){
        Presence presence = mList.get(position);
        String r = presence.getLocation();
        if(CcPrefUtil.showRSSI()) r += " (" + presence.getRssi() + "," + presence.getAppearance() +")";
        return r;
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    /**
     * Shows the last time the presence was seen, or the measurement's own time when none is set.
     * The cast holds because getItem returns items from a list of Presence.
     */
    @Override
    protected DateTime getTime(BaseMeasurement item) {
        Presence presence = (Presence)item;
        DateTime lastTime = presence.getLastTime();
        if(lastTime == null){
            lastTime = presence.getTime();
        }
        return lastTime;
    }

}
