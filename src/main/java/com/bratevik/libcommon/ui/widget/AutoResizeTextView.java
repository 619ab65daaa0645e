/*
 * Fits text into the view by lowering its pixel size one step at a time, starting from the largest
 * size set, until no word is split across lines and the layout's height fits. Changes to the text,
 * the size or the bounds only set a flag. The measuring happens in onLayout, once the view's
 * bounds are known.
 */
package com.bratevik.libcommon.ui.widget;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A TextView that shrinks its text size until the text fits its bounds. The size set last is the
 * largest it uses.
 */
public class AutoResizeTextView extends TextView {
    private static final float MIN_TEXT_SIZE_PX = 8;

    private float mMaxTextSize;
    private boolean mNeedsResize;

    public AutoResizeTextView(Context context) {
        this(context, null);
    }

    public AutoResizeTextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public AutoResizeTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The size coming from XML or the style, in pixels, becomes the starting maximum.
        mMaxTextSize = getTextSize();
    }

    @Override
    public void setTextSize(int unit, float size) {
        super.setTextSize(unit, size);
        // Only sizes set by callers reach this override. resizeText calls super.setTextSize
        // directly, so a fitted size never replaces the maximum.
        mMaxTextSize = getTextSize();
        mNeedsResize = true;
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        mNeedsResize = true;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mNeedsResize = true;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed || mNeedsResize) {
            // Width and height exclude the compound padding, which covers both padding and
            // drawables.
            resizeText(right - left - getCompoundPaddingLeft() - getCompoundPaddingRight(),
                    bottom - top - getCompoundPaddingTop() - getCompoundPaddingBottom());
        }
    }

    private void resizeText(int width, int height) {
        // The flag is cleared first, so the relayout caused by the new size does not resize again
        // unless the bounds or the text change.
        mNeedsResize = false;
        CharSequence text = getText();
        if (text == null || text.length() == 0 || width <= 0 || height <= 0 || mMaxTextSize <= 0) {
            return;
        }
        // Measuring on a copy keeps the view's own paint at its current size.
        TextPaint paint = new TextPaint(getPaint());
        float size = mMaxTextSize;
        // Example: a 20 px maximum and text that fits at 17 px tries 20, 19, 18 and 17, then
        // stops. If nothing fits, the loop ends at 8 px with the text still overflowing. A maximum
        // of 8 px or less is used as it is.
        while (size > MIN_TEXT_SIZE_PX && !fits(text, paint, size, width, height)) {
            // Math.max keeps fractional sizes from stepping below 8; for example, 8.5 goes to 8.
            size = Math.max(MIN_TEXT_SIZE_PX, size - 1);
        }
        super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }

    private static boolean fits(CharSequence text, TextPaint paint, float size, int width, int height) {
        paint.setTextSize(size);
        StaticLayout layout = new StaticLayout(text, paint, width, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, true);
        boolean wordsFit = true;
        for (int line = 0; line < layout.getLineCount(); line++) {
            // A word broken across lines does not fit.
            if (line > 0 && !Character.isWhitespace(text.charAt(layout.getLineStart(line) - 1))) {
                wordsFit = false;
            }
        }
        return wordsFit && layout.getHeight() <= height;
    }
}
