/*
 * Answer-option radio button built the same way as the CheckBox widget, but with the radio
 * indicator. The constructor installs the default indicator through setDrawable(null). setAnswer
 * later fills the label and, if the image file decodes, passes a sized image drawable to the same
 * method. drawableStateChanged swaps background, text color and typeface whenever checked or
 * focused state changes.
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

public class RadioButton extends android.widget.RadioButton {

    public RadioButton(Context context) {
        super(context);
        setDrawable(null);
    }

    /**
     * Null selects the standard radio indicator. Landscape hides the button and places the
     * indicator or image on top, centered horizontally; portrait keeps the indicator as the left
     * button, or hides it and shows the image on the left.
     */
    private void setDrawable(Drawable drawable) {
        boolean isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        if (isLandscape) {
            setButtonDrawable(android.R.color.transparent);
            setPadding(2, 2, 2, 0);
            setGravity(Gravity.CENTER_HORIZONTAL);
            if (drawable == null) {
                setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.btn_radio, 0, 0);
            } else {
                // The image must already carry bounds, because setCompoundDrawables does not size
                // it; setAnswer sets them to the image size.
                setCompoundDrawables(null, drawable, null, null);
            }
        } else {
            int padding = getResources().getDimensionPixelSize(R.dimen.answer_btn_label_padding);
            setPadding(padding, 0, 0, 0);
            if (drawable == null) {
                setButtonDrawable(R.drawable.btn_radio);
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
                // In landscape every space becomes a line break, so "Very often" shows as two
                // stacked lines under the image.
                text = text.replace(" ", "\n");
            }
        }
        setText(text);
        String image = answer.getImage();
        if (image != null) {
            File imgFile = new File(imagesDir, image);
            if (imgFile.exists()) {
                // The same pixel size is used for decoding and for the drawable bounds, so the
                // image is drawn as a square.
                int imgSize = getResources().getDimensionPixelSize(R.dimen.answer_img_size);
                Bitmap img = BitmapUtils.decodeSampledBitmap(imgFile, imgSize, imgSize);
                // When decoding fails the button keeps its default radio indicator.
                if (img != null) {
                    Drawable drawable = new BitmapDrawable(getResources(), img);
                    drawable.setBounds(0, 0, imgSize, imgSize);
                    setDrawable(drawable);
                }
            }
        }
    }
}
