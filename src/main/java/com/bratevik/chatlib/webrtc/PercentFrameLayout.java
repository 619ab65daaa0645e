/*
 * Places children in a box given in percent of this view's size, as set by setPosition. onMeasure
 * takes the full size it is offered and measures each visible child with AT_MOST limits equal to
 * the box size. onLayout then centres each child in the box at that measured size. setPosition
 * requests a new layout, so a change shows on the next pass.
 */
package com.bratevik.chatlib.webrtc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Places its children in one rectangle given in percent of its own size: x and y of the top left
 * corner, width and height. Children keep their aspect within that rectangle and are centred in it.
 */
public class PercentFrameLayout extends ViewGroup {
    /**
     * The defaults make the box the whole view.
     */
    private int xPercent = 0;
    private int yPercent = 0;
    private int widthPercent = 100;
    private int heightPercent = 100;

    public PercentFrameLayout(Context context) {
        super(context);
    }

    public PercentFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Values are stored unchecked. A width of 0 gives children a 0-sized limit, and values over
     * 100 make the box larger than the view.
     */
    public void setPosition(int xPercent, int yPercent, int widthPercent, int heightPercent) {
        this.xPercent = xPercent;
        this.yPercent = yPercent;
        this.widthPercent = widthPercent;
        this.heightPercent = heightPercent;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The spec mode is ignored; the view takes the size in the spec whatever the mode.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        // AT_MOST lets a child that keeps its aspect be smaller than the box. For example, width
        // 1080 with widthPercent 30 gives a limit of 324, and the integer division rounds down.
        int childWidthSpec = MeasureSpec.makeMeasureSpec(width * widthPercent / 100, MeasureSpec.AT_MOST);
        int childHeightSpec = MeasureSpec.makeMeasureSpec(height * heightPercent / 100, MeasureSpec.AT_MOST);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // GONE children are neither measured here nor laid out below.
            if (child.getVisibility() != GONE) {
                child.measure(childWidthSpec, childHeightSpec);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = right - left;
        int height = bottom - top;
        // Multiplying before dividing keeps small percentages from rounding to 0: 1080 * 25 / 100
        // = 270.
        int boxLeft = width * xPercent / 100;
        int boxTop = height * yPercent / 100;
        int boxWidth = width * widthPercent / 100;
        int boxHeight = height * heightPercent / 100;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                // A child smaller than the box gets equal margins on both sides. A box 324 wide
                // and a child 300 wide give an offset of 12 from boxLeft. A larger child gets a
                // negative offset and overhangs both sides equally.
                int childLeft = boxLeft + (boxWidth - child.getMeasuredWidth()) / 2;
                int childTop = boxTop + (boxHeight - child.getMeasuredHeight()) / 2;
                child.layout(childLeft, childTop, childLeft + child.getMeasuredWidth(),
                        childTop + child.getMeasuredHeight());
            }
        }
    }
}
