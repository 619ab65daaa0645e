package com.bratevik.carecontrol.ui.widget;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * RecyclerView that lets its listener adjust the rows to the size it is measured with, before
 * the rows are measured.
 */
public class MyRecyclerView extends RecyclerView {

    public interface OnLayoutListener {
        void onPreOnMeasure(int widthSpec, int heightSpec);
    }

    private OnLayoutListener mOnLayoutListener;

    public MyRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnLayoutListener(OnLayoutListener listener) {
        mOnLayoutListener = listener;
    }

    /** Only the listener that is set is removed, so a newer one stays. */
    public void removeOnLayoutListener(OnLayoutListener listener) {
        if (mOnLayoutListener == listener) {
            mOnLayoutListener = null;
        }
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        if (mOnLayoutListener != null) {
            mOnLayoutListener.onPreOnMeasure(widthSpec, heightSpec);
        }
        super.onMeasure(widthSpec, heightSpec);
    }
}
