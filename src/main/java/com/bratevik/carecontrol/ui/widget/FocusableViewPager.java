/*
 * ViewPager subclass with only the two standard constructors, which pass their arguments straight
 * to ViewPager and add no behaviour.
 */
package com.bratevik.carecontrol.ui.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

public class FocusableViewPager extends ViewPager {
    public FocusableViewPager(Context context) {
        super(context);
    }

    public FocusableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
