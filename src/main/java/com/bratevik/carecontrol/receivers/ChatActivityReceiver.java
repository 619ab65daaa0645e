/*
 * Records the current wall-clock time as the last activity moment whenever its broadcast arrives,
 * ignoring the intent's contents.
 */
package com.bratevik.carecontrol.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.bratevik.carecontrol.utils.CcPrefUtil;

public class ChatActivityReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        CcPrefUtil.setLastActiveTime(System.currentTimeMillis());
    }
}
