/*
 * DrawerLayout subclass that adds no behaviour; each of its three constructors chains to the next,
 * ending in the three-argument DrawerLayout constructor.
 */
package com.bratevik.carecontrol.ui.widget;

import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;

public class CcNavigationDrawer extends DrawerLayout {
    public CcNavigationDrawer(Context context) {
        this(context, null);
    }

    public CcNavigationDrawer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CcNavigationDrawer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
