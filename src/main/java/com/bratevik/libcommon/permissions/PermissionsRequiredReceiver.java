/*
 * Lets one app ask another, or itself, to post the permissions notification. sendToPackage
 * broadcasts ACTION_PERMISSIONS_REQUIRED to a named package, and that package's onReceive calls
 * PermissionsHelper.showNotification.
 */
package com.bratevik.libcommon.permissions;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

public class PermissionsRequiredReceiver extends BroadcastReceiver {

	@SuppressWarnings("WeakerAccess")
	public static final String ACTION_PERMISSIONS_REQUIRED = "com.bratevik.action.PERMISSIONS_REQUIRED";

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(ACTION_PERMISSIONS_REQUIRED)) {
			PermissionsHelper.showNotification(context);
		}
	}

	@SuppressWarnings("WeakerAccess")
	public static void sendToPackage(@NonNull Context context, @NonNull String packageName) {
		Intent intent = new Intent(ACTION_PERMISSIONS_REQUIRED);
		intent.setPackage(packageName);
		// Lets the broadcast reach the target package even when it is in the stopped state.
		intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
		// Sent as an ordered broadcast, and no permission is required of receivers.
		context.sendOrderedBroadcast(intent, null);
	}

	@SuppressWarnings("unused")
	public static void sendToThisApp(@NonNull Context context) {
		sendToPackage(context, context.getPackageName());
	}
}
