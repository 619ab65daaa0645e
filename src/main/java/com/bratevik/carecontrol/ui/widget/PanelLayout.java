package com.bratevik.carecontrol.ui.widget;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;

import com.bratevik.carecontrol.utils.ViewUtils;

/**
 * This is a RecyclerView, which can handle focus better.
 */
public class PanelLayout extends RecyclerView {

    public PanelLayout(Context context) {
        super(context);
    }

    public PanelLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Tries to find the right neighbor of the currently focused view inside this layout and moves
     * focus to it, passing the current focus rect relative to the target view.
     * @param keycode key code for arrow buttons.
     * @return true if focus was moved right.
     */
    private boolean processArrowKeys(int keycode) {
        boolean handled = false;
        switch (keycode) {
            // Only DPAD_RIGHT is handled; any other key leaves handled false and goes to normal
            // dispatch.
            case KeyEvent.KEYCODE_DPAD_RIGHT: {
                int direction = View.FOCUS_RIGHT;
                View current = findFocus();
                if (current != null) {
                    View nextChild = current.focusSearch(direction);
                    // Targets outside this layout are left to the default focus handling.
                    if (nextChild != null && ViewUtils.isDeepChild(nextChild, this)) {
                        // translate current focus rect into coordinates of the next view
                        Rect rect = new Rect();
                        current.getGlobalVisibleRect(rect);
                        Rect nextRect = new Rect();
                        nextChild.getGlobalVisibleRect(nextRect);
                        final int w = rect.width();
                        final int h = rect.height();
                        // Shifts the rect by the target's origin and keeps its size; e.g. current
                        // at left 300, width 100, target at left 500 gives left -200, right -100.
                        // ReadingCardView treats a rect with right at or below 0 as entry from the
                        // left.
                        rect.left -= nextRect.left;
                        rect.top -= nextRect.top;
                        rect.right = rect.left + w;
                        rect.bottom = rect.top + h;
                        if (nextChild.requestFocus(direction, rect)) {
                            handled = true;
                        }
                    }
                }
            }
        }
        return handled;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only key-down is examined; key-up, or a right move that finds no target, goes to the
        // default dispatch.
        return event.getAction() == KeyEvent.ACTION_DOWN && processArrowKeys(event.getKeyCode())
                || super.dispatchKeyEvent(event);
    }

}
