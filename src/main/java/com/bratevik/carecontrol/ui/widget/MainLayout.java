/*
 * Detects user inactivity inside a linear layout. Any touch that reaches the layout stamps the
 * last-active time and reports onTouch. A handler loop started by setUserActivityListener checks
 * once per second and reports onNoActive on every tick past the timeout. The loop stops itself and
 * drops the listener once the layout is no longer shown.
 */
package com.bratevik.carecontrol.ui.widget;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

public class MainLayout extends LinearLayout {

    public interface UserActivityListener {
        void onTouch();
        void onNoActive();
    }

    private static final long CHECK_ACTIVE_TIMEOUT = 1000;
    private UserActivityListener mUserActivityListener;
    /**
     * In milliseconds; -1, or any value up to 0, makes isActive always true, so no idle reports
     * are sent.
     */
    private long mNoActiveTimeout = -1;
    private long mLastActiveTime = System.currentTimeMillis();
    private Handler mHandler = new Handler();
    private Runnable mCheckActiveRunnable = new Runnable() {
        @Override
        public void run() {
            // Removing before reposting keeps at most one pending check in the queue.
            mHandler.removeCallbacks(mCheckActiveRunnable);
            // If the listener is gone or the view is hidden, the loop ends and
            // setUserActivityListener must be called again to restart it.
            if (mUserActivityListener != null && isShown()) {
                if (!isActive()) {
                    mUserActivityListener.onNoActive();
                }
                mHandler.postDelayed(mCheckActiveRunnable, CHECK_ACTIVE_TIMEOUT);
            } else {
                removeUserActivityListener();
            }
        }
    };

    public MainLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        mLastActiveTime = System.currentTimeMillis();
        if (mUserActivityListener != null) mUserActivityListener.onTouch();
        return super.onInterceptTouchEvent(ev);
    }

    private boolean isActive() {
        return mNoActiveTimeout <= 0 || System.currentTimeMillis() - mLastActiveTime < mNoActiveTimeout;
    }

    public void setUserActivityListener(long noActiveTimeout, UserActivityListener listener) {
        mLastActiveTime = System.currentTimeMillis();
        mUserActivityListener = listener;
        mNoActiveTimeout = noActiveTimeout * 1000;
        mHandler.removeCallbacks(mCheckActiveRunnable);
        mHandler.postDelayed(mCheckActiveRunnable, CHECK_ACTIVE_TIMEOUT);
    }

    public void removeUserActivityListener() {
        mHandler.removeCallbacks(mCheckActiveRunnable);
        mUserActivityListener = null;
        mNoActiveTimeout = -1;
    }
}
