/*
 * Base RecyclerView adapter for measurement-history cards. Subclasses supply the item and its
 * value text for each position. onBindViewHolder joins that value with the item's unit, and sets
 * the date line to a month/day/year 24-hour time followed by TimeUtils' timezone offset.
 * Subclasses can override getTime and getFormattedDate to change which time is shown and how it is
 * printed. A tap on a card passes its measurement to the optional click listener.
 */
package com.bratevik.carecontrol.ui.adapters.measurementshistory;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.bratevik.carecontrol.R;
import com.bratevik.carecontrol.utils.TimeUtils;
import com.bratevik.cpm.lib.model.BaseMeasurement;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public abstract class MHBaseAdapter extends RecyclerView.Adapter<MHBaseAdapter.ViewHolder> {
    protected final DateTimeFormatter DATE_TIME_FORMAT = DateTimeFormat.forPattern("MM/dd/yyyy HH:mm");
    protected final DateTimeFormatter DATE_FORMAT = DateTimeFormat.forPattern("MM/dd/yyyy");
    /**
     * Optional layout params applied to each newly inflated card. Holders that already exist keep
     * their params, so set this before the rows are created.
     */
    protected AbsListView.LayoutParams mChildLayoutParams;
    private OnItemClickListener mOnItemClickListener;

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.card_measurement, parent, false);

        if(mChildLayoutParams!=null){
            v.setLayoutParams(mChildLayoutParams);
        }

        ViewHolder viewHolder = new ViewHolder(v);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The same position indexes both getItem and getValueString, so a subclass must back both
        // with the same list.
        final BaseMeasurement measurement = getItem(position);

        DateTime time = getTime(measurement);
        String formattedDate = getFormattedDate(time);
        holder.date.setText(formattedDate);

        String value = getValueString(position) + " " + measurement.getUnit();
        holder.text.setText(value);

        // A new listener on each bind captures this row's measurement, so a recycled holder
        // reports the right item. The listener field is read at click time, so setting it after
        // binding still takes effect.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onItemClick(measurement);
                }
            }
        });
    }

    protected DateTime getTime(BaseMeasurement item) {
        return item.getTime();
    }

    public void setChildLayoutParams(AbsListView.LayoutParams layoutParams) {
        mChildLayoutParams = layoutParams;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        mOnItemClickListener = onItemClickListener;
    }



    protected String getFormattedDate(DateTime date) {
        return DATE_TIME_FORMAT.print(date) + " " + TimeUtils.getTimezoneOffsetString(date);
    }

    protected abstract BaseMeasurement getItem(int position);

    protected abstract String getValueString(int position);

    /**
     * Looks up the card's two text views once, so binding needs no view lookups.
     */
    protected static class ViewHolder extends RecyclerView.ViewHolder {
        TextView text;
        TextView date;

        public ViewHolder(View itemView) {
            super(itemView);
            text = (TextView) itemView.findViewById(R.id.text);
            date = (TextView) itemView.findViewById(R.id.date);
        }
    }

    public interface OnItemClickListener {
        public void onItemClick(BaseMeasurement measurement);
    }

}
