/*
 * Takes the file path from the broadcast's data URI and passes it to ConfigApplier, which reads
 * and applies that config file in a background service.
 */
package com.bratevik.tkalib.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.bratevik.tkalib.services.ConfigApplier;

import timber.log.Timber;

public class SnaPreferencesReceiver extends BroadcastReceiver {

    @Override
    public void onReceive (Context context, Intent intent) {
        String file = intent.getData().getPath();
        Timber.v("#onReceive File=" + file);
        ConfigApplier.applyConfig(context, file);
    }
}
