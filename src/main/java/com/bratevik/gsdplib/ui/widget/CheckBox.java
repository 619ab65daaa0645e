/*
 * Builds a check box that shows one questionnaire answer, with the answer's text as its label and
 * an optional picture read from a file in a local storage folder. The constructor installs the
 * default check mark through setDrawable, and setAnswer may later replace it with a decoded
 * bitmap. The layout follows the orientation: in landscape the mark or picture sits above centered
 * text, and in portrait it sits to the left. drawableStateChanged restyles the background, text
 * color and weight whenever the checked or focused state changes.
 */
package com.bratevik.gsdplib.ui.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;

import com.bratevik.cpm.lib.model.questionnaire.Answer;
import com.bratevik.gsdplib.R;
import com.bratevik.gsdplib.util.BitmapUtils;

import java.io.File;

public class CheckBox extends android.widget.CheckBox {
    public CheckBox(Context context) {
        super(context);
        setDrawable(null);
    }

    /**
     * Resets the padding and the button or compound drawables for the current orientation, and a
     * null drawable stands for the default check mark resource. Every call reapplies the padding,
     * so setAnswer's later call replaces what the constructor set.
     */
    private void setDrawable(Drawable drawable) {
        boolean isLandscape = getResources().getConfiguration().orientation == Configuration
                .ORIENTATION_LANDSCAPE;
        if (isLandscape) {
            // The standard button is hidden, so the top compound drawable alone acts as the
            // visible mark.
            setButtonDrawable(android.R.color.transparent);
            // These are raw pixel values, not resource dimensions as in the portrait branch.
            setPadding(2, 2, 2, 0);
            setGravity(Gravity.CENTER_HORIZONTAL);

            if (drawable == null) {
                setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.btn_check, 0, 0);
            } else {
                setCompoundDrawables(null, drawable, null, null);
            }
        } else {
            int paddingLeft = getResources().getDimensionPixelSize(R.dimen.answer_btn_label_padding);
            setPadding(paddingLeft, 0, 0, 0);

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

        // A checked answer gets a filled background with white bold text, and an unchecked one is
        // transparent with black text unless it is focused, when the focused unchecked resource is
        // used.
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

    public void setAnswer(Answer answer, File localStorageDir) {
        String text = answer.getText();
        if(text != null){
            boolean isLandscape = getResources().getConfiguration().orientation == Configuration
                    .ORIENTATION_LANDSCAPE;
            if(isLandscape){
                // Each space becomes a line break, so a label like "very good" stacks as two short
                // lines under the picture.
                text = text.replace(" ", "\n");
            }
        }
        setText(text);
        String image = answer.getImage();
        // If there is no image name, the file is missing or decoding gives null, the default mark
        // from the constructor stays.
        if (image != null) {
            File imgFile = new File(localStorageDir, image);
            if (imgFile.exists()) {
                int imgSize = getResources().getDimensionPixelSize(R.dimen.answer_img_size);
                Bitmap bitmap = BitmapUtils.decodeSampledBitmap(imgFile, imgSize, imgSize);
                if (bitmap != null) {
                    BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
                    // Bounds of imgSize by imgSize pixels are set here because
                    // setCompoundDrawables, used by setDrawable, does not size the drawable
                    // itself.
                    drawable.setBounds(0, 0, imgSize, imgSize);
                    setDrawable(drawable);
                }
            }
        }
    }
}
