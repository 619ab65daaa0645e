package com.bratevik.libcommon.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.bratevik.libcommon.R;

public class CopyrightView extends RelativeLayout {

    public CopyrightView(Context context, AttributeSet attrs) {
        super(context, attrs);
        DisplayMetrics dm = getResources().getDisplayMetrics();

        // Converts 5dp to pixels and truncates the result. At a density of 2.0 this gives 10px.
        int px = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, dm);
        setPadding(px, 0, px, 0);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with this as the parent gives the child layout params matching this container.
        // The view is attached by addView, so the order of the two calls sets the child order.
        View copyrightView = inflater.inflate(R.layout.copyright_view, this,/*attachToRoot*/false);
        addView(copyrightView);

        View nameView = inflater.inflate(R.layout.organization_name_view, this,/*attachToRoot*/false);
        addView(nameView);
    }


}
