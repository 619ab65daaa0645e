/*
 * Hands the file path carried in the broadcast's data URI to ConfigApplier, which reads and
 * applies the configuration in a background service.
 */
package com.bratevik.carecontrol.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.bratevik.carecontrol.service.ConfigApplier;

import timber.log.Timber;

public class SnaPreferencesReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Uri intentData = intent.getData();
        // Only the path part of the URI is used; its scheme and authority are dropped before the
        // path is passed on.
        String file = intentData.getPath();
        Timber.v("#onReceive File="+file);
        ConfigApplier.applyConfig(context, file);
    }
}
