/*
 * Builds a PendingIntent that broadcasts the restart action to this receiver within the app's own
 * package; receiving it only logs a line.
 */
package com.bratevik.libcommon.receivers;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import timber.log.Timber;

public class RestartReceiver extends BroadcastReceiver {

	private static final String ACTION_RESTART_APPLICATION = "com.bratevik.action.RESTART_APPLICATION";

	@Override
	public void onReceive(Context context, Intent intent) {
		Timber.i("Application restarted");
	}

	public static PendingIntent getPendingIntent(Context context) {
		Intent intent = new Intent(context, RestartReceiver.class);
		intent.setAction(ACTION_RESTART_APPLICATION);
		intent.setPackage(context.getPackageName());
		// The fixed request code with FLAG_UPDATE_CURRENT makes repeated calls return the same
		// PendingIntent instead of creating new ones.
		return PendingIntent.getBroadcast(context, 3251, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}
}
