/*
 * Stores login data pushed by broadcast. On the new-token action it saves the server host, device
 * token and SNA id extras into preferences.
 */
package com.bratevik.carecontrol.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.bratevik.carecontrol.utils.CcPrefUtil;

public class LoginDataReceiver extends BroadcastReceiver {


    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        // Any other action is ignored. Extras missing from the intent come back from
        // getStringExtra as null and are saved as that null.
        if(action.equals("com.bratevik.arms.ACTION_NEW_TOKEN")) {
            String serverHost = intent.getStringExtra("SERVER_HOST");
            CcPrefUtil.saveServerHost(context, serverHost);
            String newToken = intent.getStringExtra("NEW_TOKEN");
            CcPrefUtil.saveDeviceToken(newToken);
            String snaId = intent.getStringExtra("SNA_ID");
            CcPrefUtil.saveSnaId(snaId);
        }
    }
}
