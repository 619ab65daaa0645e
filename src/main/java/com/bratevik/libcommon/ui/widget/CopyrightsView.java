/*
 * Horizontal row of two TextViews built in code: a single-line notice from sna_nda that fills the
 * free width, and a version label formatted from sna_version_pattern. Every constructor chains to
 * the three-argument one, which builds the children. In the layout editor a fixed version name is
 * used, so app version lookup is skipped.
 */
package com.bratevik.libcommon.ui.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bratevik.libcommon.R;
import com.bratevik.libcommon.utils.Utils;

public class CopyrightsView extends LinearLayout {
    /**
     * Kept as a field so the version label can be reached after construction; the notice view is
     * local only.
     */
    private TextView mVersionView;

    public CopyrightsView(Context context) {
        this(context, null);
    }

    public CopyrightsView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CopyrightsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(HORIZONTAL);

        bindViews(context);
    }

    private void bindViews(Context context) {
        int textColor = getResources().getColor(android.R.color.darker_gray);

        TextView mNdaView = new TextView(context);
        mNdaView.setLines(1);
        mNdaView.setHorizontallyScrolling(false);
        mNdaView.setEllipsize(TextUtils.TruncateAt.END);
        mNdaView.setText(R.string.sna_nda);
        mNdaView.setTextColor(textColor);
        // A width of 0 with weight 1 gives the notice all the width left after the version label
        // measures at wrap_content. The version therefore stays whole, and the notice is cut with
        // an ellipsis at its end.
        LinearLayout.LayoutParams lp = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
        // Leaves a 4dp gap between the notice and the version label.
        lp.setMargins(0,0,getMargin(4),0);
        addView(mNdaView, lp);

        mVersionView = new TextView(context);
        mVersionView.setTextColor(textColor);
        CharSequence versionText = getVersionText(context);
        mVersionView.setText(versionText);
        addView(mVersionView);
    }

    private int getMargin(int marginInDip) {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Truncates to whole pixels. For example, 4dp at a density of 1.5 is 6px, and at 1.33 it
        // is 5px (from 5.32).
        return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, marginInDip, dm);
    }

    private String getVersionText(Context context) {

        String verName;
        // The editor preview takes this branch, so Utils.getAppVersionName is never called there.
        if(isInEditMode()) {
            verName = "1.0edit_mode";
        } else {
            verName = Utils.getAppVersionName(context);
        }

        // The version name fills the pattern's format argument.
        return getResources().getString(R.string.sna_version_pattern, verName);
    }
}
