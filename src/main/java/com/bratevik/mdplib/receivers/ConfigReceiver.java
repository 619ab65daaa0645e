/*
 * Takes the path of the broadcast intent's data URI as a file name and passes it, with the
 * context, to ConfigApplier.applyConfig.
 */
package com.bratevik.mdplib.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.bratevik.mdplib.services.ConfigApplier;

import timber.log.Timber;

public class ConfigReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String fileName = intent.getData().getPath();
        Timber.v("#onReceive File=" + fileName);
        ConfigApplier.applyConfig(context, fileName);
    }

}
