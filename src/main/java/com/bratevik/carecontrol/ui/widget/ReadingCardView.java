/*
 * Steers D-pad focus between the card itself and its child with id icon. Before the IME sees a
 * key, right from the icon focuses the card and left from the card focuses the icon. Focus
 * arriving from the left, or moving right without a source rect, is redirected to the icon.
 */
package com.bratevik.carecontrol.ui.widget;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.CardView;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;

import com.bratevik.carecontrol.R;

public class ReadingCardView extends CardView {

    public ReadingCardView(Context context) {
        super(context);
    }

    public ReadingCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ReadingCardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    // Processes moving from text to icon, and opposite
    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent event) {
        if ((event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT
                || event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT)
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            View child = findFocus();
            if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT
                    && child.getId() == R.id.icon) {
                // The no-argument form asks with FOCUS_DOWN and no rect, so the override below
                // passes it to default handling instead of bouncing it back to the icon.
                requestFocus();
                return true;
            } else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT
                    && child == this) {
                final View view = findViewById(R.id.icon);
                view.requestFocus();
                return true;
            }
        }
        return super.dispatchKeyEventPreIme(event);
    }

    // Processes requesting focus (in particular up/down)
    @Override
    public boolean requestFocus(int direction, Rect previouslyFocusedRect) {
        if (previouslyFocusedRect != null) {
            // The rect is in this card's coordinates, so right <= 0 means the old focus lay wholly
            // to its left; PanelLayout's right-arrow handling produces such a rect, e.g. with
            // right -40.
            if (previouslyFocusedRect.right <= 0) {
                final View view = findViewById(R.id.icon);
                view.requestFocus();
                return true;
            }
        } else if (direction == View.FOCUS_RIGHT) {
            final View view = findViewById(R.id.icon);
            view.requestFocus();
            return true;
        }
        return super.requestFocus(direction, previouslyFocusedRect);
    }


    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean result = super.dispatchKeyEvent(event);
        return result;
    }

}
