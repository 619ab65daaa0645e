/*
 * On a long press, passes the view's activity and its support fragment manager to
 * PhoneUtils.openPhoneCallApp and reports the event as consumed. The view must belong to a
 * FragmentActivity, or the cast fails.
 */
package com.bratevik.carecontrol.ui;

import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.bratevik.carecontrol.utils.PhoneUtils;

public class OnVoiceChatLongClick implements View.OnLongClickListener {
    @Override
    public boolean onLongClick(View v) {
        FragmentActivity activity = (FragmentActivity) v.getContext();
        PhoneUtils.openPhoneCallApp(activity, activity.getSupportFragmentManager());
        return true;
    }
}
