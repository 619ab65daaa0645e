package com.bratevik.carecontrol.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * FrameLayout that lets its listener adjust the content to the size it is measured with, before
 * the children are measured.
 */
public class MyFrameLayout extends FrameLayout {

    public interface OnLayoutListener {
        void onPreOnMeasure(int widthMeasureSpec, int heightMeasureSpec);
    }

    private OnLayoutListener mOnLayoutListener;

    public MyFrameLayout(Context context, AttributeSet attrs) {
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
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mOnLayoutListener != null) {
            mOnLayoutListener.onPreOnMeasure(widthMeasureSpec, heightMeasureSpec);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
