/*
 * Draws a horizontal strip of text tabs with one selected. setupTabs creates a focusable tab per
 * string resource, each with a click listener that calls selectTab with its index, then selects
 * the first. selectTab checks the chosen child, slides it up to translation 0 and slides the
 * previous tab down to a fixed offset. It snaps every other tab to that offset and then notifies
 * the listener.
 */
package com.bratevik.carecontrol.ui.widget;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.support.annotation.DrawableRes;
import android.support.annotation.StringRes;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Checkable;
import android.widget.LinearLayout;

import com.bratevik.carecontrol.R;

import java.util.ArrayList;
import java.util.List;

public class TabStripView extends LinearLayout {

    private static final long TAB_ANIM_DURATION = 150;
    /**
     * Vertical offset in pixels of unselected tabs; the selected one rests at 0.
     */
    private static final float TAB_Y_MARGIN = 10;
    private static final int TAB_DIVIDER_WIDTH = 8;

    /** Интерфейс слушателя событий смены вкладок */
    public interface IOnTabSelectedListener {
        /**
         * Слушатель события смены вкладки
         * @param position - позиция выбраной вкладки
         */
        void onTabSelected(int position);
    }

    /** Интерфейс для спецификации вкладок */
    public interface ITabSpec {
        /**
         * Картинка вкладки
         */
        @DrawableRes int getTabBackground();

        /**
         * Метка вкладки
         */
        @StringRes int getTabLabel();
    }

    /**
     * -1 before setup, so the first selectTab(0) is not skipped by the equality check.
     */
    private int mCurrentTab = -1;
    private IOnTabSelectedListener mTabSelectedListener;

    public TabStripView(Context context) {
        this(context, null);
    }

    public TabStripView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TabStripView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(HORIZONTAL);

        // in editor mode add predefined tabs
        if (isInEditMode()) {
            setupTabs(R.string.tab_vitals, R.string.tab_alerts, R.string.tab_reports);
        }
    }

    /**
     * Устанавливает слушателя событий смены вкладки
     */
    public void setOnTabSelectedListener(IOnTabSelectedListener l) {
        mTabSelectedListener = l;
    }

    /**
     * Заполняет вкладки по спецификации
     */
    public void setupTabs(@StringRes int ... tabs) {
        Context ctx = new ContextThemeWrapper(getContext(), R.style.SnaTabText); // create tabs with the tab text style
        for (int i = 0; i < tabs.length; i++) {
            LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            // Margin only between tabs: three tabs get left margins 0, 8 and 8.
            if (i != 0) {
                lp.leftMargin = TAB_DIVIDER_WIDTH;
            }
            addTab(ctx, i, tabs[i], lp);
        }
        selectTab(0);
    }

    /**
     * Добавляет вкладку
     */
    private void addTab(Context ctx, int pos, int tabInfo, LayoutParams lp) {
        // selectTab casts every child to Checkable, so only views that implement it may be added
        // to this strip.
        TabItemView tab = new TabItemView(ctx);
        tab.setText(tabInfo);
        tab.setBackgroundResource(R.drawable.bg_tab_selector);
        tab.setOnClickListener(new OnTabClickListener(pos));
        addView(tab, lp);
        tab.setFocusable(true);
    }

    /**
     * Выбирает вкладку
     */
    public void selectTab(int pos) {
        // Reselecting the current tab does nothing, not even notify the listener. Any other index
        // is accepted; one with no child leaves every tab unchecked yet still reaches the
        // listener.
        if (pos == mCurrentTab) return;
        int old = mCurrentTab;
        mCurrentTab = pos;
        final int count = getChildCount();
        final AnimatorSet animSet = new AnimatorSet();
        animSet.setDuration(TAB_ANIM_DURATION);
        // At most two tabs animate: the newly selected one and the previous one.
        final List<Animator> anims = new ArrayList<>(2);
        for (int i = 0; i < count; i++) {
            final View view = getChildAt(i);
            final boolean isTabSelected = i == pos;
            ((Checkable)view).setChecked(isTabSelected);

            // prepare animation
            if (i != old && !isTabSelected) {
                view.setTranslationY(TAB_Y_MARGIN);
            } else {
                // Starting from the current translation lets a tab resume mid-animation; e.g. the
                // old tab goes 0 to 10 and the new tab 10 to 0.
                final float startValue = view.getTranslationY();
                ObjectAnimator anim = ObjectAnimator.ofFloat(view, "translationY",
                        startValue, isTabSelected ? 0 : TAB_Y_MARGIN);
                anims.add(anim);
            }
        }
        animSet.playTogether(anims);
        animSet.start();

        // Also fires for the initial selectTab(0) in setupTabs if a listener was set beforehand.
        if (mTabSelectedListener != null) mTabSelectedListener.onTabSelected(pos);
    }

    public int getCurrentTab() {
        return mCurrentTab;
    }

    private class OnTabClickListener implements OnClickListener {
        final int position;
        OnTabClickListener(int position) {
            this.position = position;
        }
        @Override
        public void onClick(View v) {
            selectTab(position);
        }
    }
}
