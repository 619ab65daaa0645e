/*
 * Static helpers that find which dangerous permissions a package requests and which of them are
 * not granted, and that show or cancel an ongoing notification opening PermissionRequestActivity.
 * Most queries come in two forms. One checks the calling app through
 * ContextCompat.checkSelfPermission. The other checks any package by name through
 * PackageManager.checkPermission. Below Marshmallow every check reports granted and the requested
 * list is empty, so denied lists are empty too. showNotification and hideNotification share one
 * fixed notification id, so hide cancels exactly what show posted.
 */
package com.bratevik.libcommon.permissions;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.NotificationCompat;

import com.bratevik.libcommon.R;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class PermissionsHelper {

	/**
	 * Evaluated once, when the class loads.
	 */
	public static final boolean BEFORE_MARSHMALLOW = Build.VERSION.SDK_INT < Build.VERSION_CODES.M;
	/**
	 * Shared by show and hide; posting again with this id replaces the existing notification
	 * rather than adding a second one.
	 */
	private static final int PERMISSION_NOTIFICATION_ID = 2545;

	public static boolean hasPermission(@NonNull Context context, @NonNull String permission) {
		return BEFORE_MARSHMALLOW || ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
	}

	@SuppressWarnings("WeakerAccess")
	public static boolean hasPermission(@NonNull Context context, @NonNull String packageName, @NonNull String permission) {
		// Starts as granted, and stays so only below Marshmallow, where nothing is checked.
		boolean has = true;
		if (!BEFORE_MARSHMALLOW) {
			PackageManager packageManager = context.getPackageManager();
			has = packageManager.checkPermission(permission, packageName) == PackageManager.PERMISSION_GRANTED;
		}
		return has;
	}

	@NonNull
	public static List<String> getRequestedDangerousPermissions(@NonNull Context context) {
		return getRequestedDangerousPermissions(context, context.getPackageName());
	}

	@SuppressWarnings("WeakerAccess")
	@NonNull
	public static List<String> getRequestedDangerousPermissions(@NonNull Context context, @NonNull String packageName) {
		List<String> permissions;
		if (BEFORE_MARSHMALLOW) {
			permissions = new ArrayList<>(0);
		} else {
			PackageManager packageManager = context.getPackageManager();
			String[] requestedPermissions = null;
			try {
				PackageInfo packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
				requestedPermissions = packageInfo.requestedPermissions;
			} catch (PackageManager.NameNotFoundException e) {
				Timber.i(e, e.getMessage());
			}
			if (requestedPermissions != null) {
				permissions = new ArrayList<>();
				for (String permission : requestedPermissions) {
					try {
						final PermissionInfo permissionInfo = packageManager.getPermissionInfo(permission, PackageManager.GET_META_DATA);
						// Tests the dangerous bit (value 1) of the protection level. A
						// signature-level permission (value 2) gives 2 & 1 = 0 and is excluded; a
						// normal one (0) is excluded as well.
						if ((permissionInfo.protectionLevel & PermissionInfo.PROTECTION_DANGEROUS) > 0) {
							permissions.add(permission);
						}
					} catch (PackageManager.NameNotFoundException e) {
						Timber.i(e, e.getMessage());
					}
				}
			} else {
				permissions = new ArrayList<>(0);
			}
		}
		return permissions;
	}

	@SuppressWarnings("unused")
	public static boolean hasDeniedPermissions(@NonNull Context context) {
		final List<String> allPermissions = getRequestedDangerousPermissions(context);
		for (String permission : allPermissions) {
			if (!hasPermission(context, permission)) {
				return true;
			}
		}
		return false;
	}

	@SuppressWarnings("WeakerAccess")
	public static boolean hasDeniedPermissions(@NonNull Context context, @NonNull String packageName) {
		final List<String> allPermissions = getRequestedDangerousPermissions(context, packageName);
		for (String permission : allPermissions) {
			if (!hasPermission(context, packageName, permission)) {
				return true;
			}
		}
		return false;
	}

	@NonNull
	public static List<String> getDeniedPermissions(@NonNull Context context) {
		// The result keeps the order in which the package info lists the requested permissions.
		final List<String> allPermissions = getRequestedDangerousPermissions(context);
		final List<String> deniedPermissions = new ArrayList<>();
		for (String permission : allPermissions) {
			if (!hasPermission(context, permission)) {
				deniedPermissions.add(permission);
			}
		}
		return deniedPermissions;
	}

	@NonNull
	public static List<String> getDeniedPermissions(@NonNull Context context, @NonNull String packageName) {
		final List<String> allPermissions = getRequestedDangerousPermissions(context, packageName);
		final List<String> deniedPermissions = new ArrayList<>();
		for (String permission : allPermissions) {
			if (!hasPermission(context, packageName, permission)) {
				deniedPermissions.add(permission);
			}
		}
		return deniedPermissions;
	}

	public static void showNotification(@NonNull Context context) {
		final NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		builder.setPriority(Notification.PRIORITY_DEFAULT);

		// The same PendingIntent serves both the notification tap and its OK action, so either one
		// opens the request screen.
		PendingIntent contentIntent = PermissionRequestActivity.getPendingIntent(context);
		builder.setContentIntent(contentIntent);

		builder.setContentTitle("Sample Health");
		PackageManager packageManager = context.getPackageManager();
		// The app label is loaded from the installed application info, so the text names whichever
		// app shows the notification.
		CharSequence label = context.getApplicationInfo().loadLabel(packageManager);
		builder.setContentText("You need to enable permissions for application " + label);
		builder.setStyle(new NotificationCompat.BigTextStyle()
				.bigText("You need to grant permissions for application '" + label + "'"));
		builder.setSmallIcon(R.drawable.ic_error_outline_white_36dp);

		builder.setVisibility(Notification.VISIBILITY_PUBLIC);
		// Alternating delay and on/off times in milliseconds: wait 100, vibrate 1000, pause 250,
		// vibrate 250, pause 250.
		long[] vibratePattern = {100, 1000, 250, 250, 250};
		builder.setVibrate(vibratePattern);
		Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		builder.setSound(uri);

		builder.addAction(R.drawable.ic_playlist_add_check_white_36dp, context.getString(android.R.string.ok), contentIntent);

		// Ongoing, so the user cannot swipe it away; only hideNotification removes it.
		builder.setOngoing(true);

		final Notification notification = builder.build();

		NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
		notificationManager.notify(PERMISSION_NOTIFICATION_ID, notification);
	}

	@SuppressWarnings("WeakerAccess")
	public static void hideNotification(@NonNull Context context) {
		NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
		notificationManager.cancel(PERMISSION_NOTIFICATION_ID);
	}
}
