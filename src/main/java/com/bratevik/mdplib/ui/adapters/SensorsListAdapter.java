/*
 * Feeds a ListView with BLE devices, one row per device showing its name, address and RSSI, with
 * rows drawn in grey while the adapter is disabled. Devices arrive through addItem, which appends,
 * re-sorts the whole list by RSSI and notifies the view. One enabled flag covers every row at
 * once, and setEnabled forces a redraw so the colours follow it. A list passed to the constructor
 * becomes the backing store itself.
 */
package com.bratevik.mdplib.ui.adapters;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bratevik.mdplib.R;
import com.bratevik.mdplib.model.BleDevice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SensorsListAdapter extends BaseAdapter {

    private final Context mContext;
    private final List<BleDevice> mBleDevices;
    private boolean mEnabled = true;
    /**
     * Sorts by ascending RSSI, so a device at -80 comes before one at -50.
     */
    private Comparator<BleDevice> mSortComparator = new Comparator<BleDevice>() {
        @Override
        public int compare(BleDevice lhs, BleDevice rhs) {
            return Integer.valueOf(lhs.getRssi()).compareTo(rhs.getRssi());
        }
    };

    public SensorsListAdapter(Context context){
        this(context, null);
    }

    public SensorsListAdapter(Context context, List<BleDevice> list) {
        mContext = context;
        // A null list is replaced by an empty ArrayList, so getCount and addItem never meet null.
        if (list == null) {
            mBleDevices = new ArrayList<>();
        } else {
            mBleDevices = list;
        }
    }

    @Override
    public int getCount() {
        return mBleDevices.size();
    }

    @Override
    public BleDevice getItem(int position) {
        return mBleDevices.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so after addItem re-sorts, the same device can report a
        // different id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        // A recycled row already carries its ViewHolder as its tag, so inflating and view lookup
        // happen only for new rows.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            convertView = inflater.inflate(R.layout.listitem_ble_device, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        BleDevice device = getItem(position);
        holder.address.setText(device.getAddress());
        holder.rssi.setText("rssi: " + String.valueOf(device.getRssi()));
        String name = device.getName();
        // TextUtils.isEmpty is true for both null and an empty string, so either case shows the
        // unknown-device text.
        if (TextUtils.isEmpty(name)){
            holder.name.setText(R.string.unknown_device);
        }else {
            holder.name.setText(name);
        }
        if (isEnabled(position)) {
            holder.name.setTextColor(Color.BLACK);
            holder.address.setTextColor(Color.DKGRAY);
            holder.rssi.setTextColor(Color.DKGRAY);
        } else {
            holder.name.setTextColor(Color.GRAY);
            holder.address.setTextColor(Color.GRAY);
            holder.rssi.setTextColor(Color.GRAY);
        }
        return convertView;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Returning false makes the ListView query isEnabled for each position instead of treating
        // every row as clickable.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        // The position is ignored; every row reports the adapter-wide flag.
        return mEnabled;
    }

    public void addItem(BleDevice item) {
        mBleDevices.add(item);
        // Re-sorting after each add keeps the order independent of the order devices were found
        // in.
        Collections.sort(mBleDevices, mSortComparator);
        notifyDataSetChanged();
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
        notifyDataSetChanged();
    }

    /**
     * Holds the three TextViews of one row, found once when the row is inflated.
     */
    private class ViewHolder {
        TextView name;
        TextView address;
        TextView rssi;

        private ViewHolder(@NonNull View view) {
            name = (TextView) view.findViewById(R.id.device_name);
            rssi = (TextView) view.findViewById(R.id.device_rssi);
            address = (TextView) view.findViewById(R.id.device_address);
        }
    }

}
