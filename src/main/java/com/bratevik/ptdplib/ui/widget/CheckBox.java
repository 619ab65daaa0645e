/*
 * Answer-option checkbox whose layout depends on screen orientation and whose look follows its
 * checked and focused state. The constructor applies the default check indicator through
 * setDrawable(null). setAnswer then sets the label and, when the answer's image file decodes,
 * swaps the indicator for that image through the same setDrawable. drawableStateChanged restyles
 * background and text on every state change.
 */
package com.bratevik.ptdplib.ui.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;

import com.bratevik.cpm.lib.model.questionnaire.Answer;
import com.bratevik.ptdplib.R;
import com.bratevik.ptdplib.util.BitmapUtils;

import java.io.File;

public class CheckBox extends android.widget.CheckBox {

    public CheckBox(Context context) {
        super(context);
        setDrawable(null);
    }

    /**
     * A null drawable means the default check indicator. In landscape the indicator or image is
     * drawn above the text as a top compound drawable, centered. In portrait it sits on the left:
     * the standard button, or the image with the button hidden.
     */
    private void setDrawable(Drawable drawable) {
        boolean isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        if (isLandscape) {
            setButtonDrawable(android.R.color.transparent);
            setPadding(2, 2, 2, 0);
            setGravity(Gravity.CENTER_HORIZONTAL);
            if (drawable == null) {
                setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.btn_check, 0, 0);
            } else {
                // setCompoundDrawables draws with the drawable's own bounds, so callers must set
                // them first, as setAnswer does.
                setCompoundDrawables(null, drawable, null, null);
            }
        } else {
            int padding = getResources().getDimensionPixelSize(R.dimen.answer_btn_label_padding);
            setPadding(padding, 0, 0, 0);
            if (drawable == null) {
                setButtonDrawable(R.drawable.btn_check);
            } else {
                setButtonDrawable(android.R.color.transparent);
                setCompoundDrawables(drawable, null, null, null);
            }
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        if (isChecked()) {
            if (isFocused()) {
                setBackgroundResource(R.drawable.answer_focused_checked_background);
            } else {
                setBackgroundResource(R.drawable.answer_checked_background);
            }
            setTextColor(Color.WHITE);
            setTypeface(Typeface.DEFAULT_BOLD);
        } else {
            if (isFocused()) {
                setBackgroundResource(R.drawable.answer_focused_unchecked_background);
            } else {
                setBackgroundResource(android.R.color.transparent);
            }
            setTextColor(Color.BLACK);
            setTypeface(Typeface.DEFAULT);
        }
    }

    public void setAnswer(Answer answer, File imagesDir) {
        String text = answer.getText();
        if (text != null) {
            boolean isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
            if (isLandscape) {
                // Stacks each word on its own line so the label stays narrow under the top image,
                // e.g. "Not at all" becomes three lines; portrait labels keep their spaces.
                text = text.replace(" ", "\n");
            }
        }
        setText(text);
        String image = answer.getImage();
        if (image != null) {
            File imgFile = new File(imagesDir, image);
            if (imgFile.exists()) {
                int imgSize = getResources().getDimensionPixelSize(R.dimen.answer_img_size);
                Bitmap img = BitmapUtils.decodeSampledBitmap(imgFile, imgSize, imgSize);
                // A missing file or a null decode leaves the default indicator from the
                // constructor in place.
                if (img != null) {
                    Drawable drawable = new BitmapDrawable(getResources(), img);
                    drawable.setBounds(0, 0, imgSize, imgSize);
                    setDrawable(drawable);
                }
            }
        }
    }
}
