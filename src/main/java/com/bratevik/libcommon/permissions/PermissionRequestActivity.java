/*
 * Asks the user at runtime for every dangerous permission the app requests but does not yet hold,
 * and keeps asking until none are left. onStart reads the denied list from PermissionsHelper and
 * requests it, and onRequestPermissionsResult checks again. While any remain denied, it shows a
 * dialog that either asks again or sends the user to the app's settings screen. Once all are
 * granted, it closes, cancels the helper's notification and calls Utils.restartApplication. The
 * dialog is held in mDialog so onStop and the success path can dismiss it. Below Marshmallow the
 * activity finishes as soon as it is created.
 */
package com.bratevik.libcommon.permissions;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.view.Window;

import com.bratevik.libcommon.utils.Utils;

import java.util.List;

import timber.log.Timber;

public class PermissionRequestActivity extends Activity {

	/**
	 * Ties each request to its result: onRequestPermissionsResult ignores callbacks that carry any
	 * other code.
	 */
	public static final int REQUEST_CODE = 1010;

	/**
	 * The dialog last shown for a result; it is replaced on each new result and dismissed on
	 * success and in onStop.
	 */
	private AlertDialog mDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Before API 23 there are no runtime permissions to ask for, so the screen closes and the
		// notification that launched it is cancelled.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			finish();
			PermissionsHelper.hideNotification(this);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		// onStart runs again each time the activity comes back to the front, for example on return
		// from the settings screen, so the denied list is checked afresh then.
		List<String> deniedPermissions = PermissionsHelper.getDeniedPermissions(this);
		if (deniedPermissions.size() > 0) {
			String[] permissions = new String[deniedPermissions.size()];
			ActivityCompat.requestPermissions(this, deniedPermissions.toArray(permissions), REQUEST_CODE);
			Timber.i("requestPermissions");
		} else {
			// With nothing denied, only the notification is cancelled here; the activity itself is
			// not finished on this path.
			PermissionsHelper.hideNotification(this);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		Timber.i("onRequestPermissionsResult");
		if (requestCode == REQUEST_CODE) {
			// The denied list is read again from package state rather than from grantResults, so
			// it covers every requested dangerous permission, not only those in this callback.
			final List<String> deniedPermissions = PermissionsHelper.getDeniedPermissions(this);
			if (deniedPermissions.size() > 0) {
				boolean userSuppressedPermissionsRequest = false;
				// shouldShowRequestPermissionRationale is false for a denied permission whose
				// prompt the system will no longer show. One such permission is enough to pick the
				// settings path: with CAMERA and LOCATION denied and only LOCATION suppressed, the
				// settings dialog is shown.
				for (String permission : deniedPermissions) {
					if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
						userSuppressedPermissionsRequest = true;
						Timber.i("userSuppressedPermissionsRequest");
						break;
					}
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				if (userSuppressedPermissionsRequest) {
					builder.setTitle("Sample Health")
							.setMessage("You must allow all permissions for Sample Health applications. You will not be able to use the system without it. You will be sent to application settings. Please, click on \"Permissions\" item there and enable all permissions in the list")
							.setPositiveButton("Go to settings", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									Uri packageUri = new Uri.Builder().scheme("package")
											.appendPath(getPackageName()).build();
									Timber.i(packageUri.toString());
									// Opens this app's details screen via a package: URI; after
									// the user returns, onStart checks the permissions again.
									Intent settingsIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()));
									startActivity(settingsIntent);
									Timber.i("startSettings");
								}
							});
				} else {
					builder.setTitle("Sample Health")
							.setMessage("You must allow all permissions for Sample Health applications. You will not be able to use the system without it")
							.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									// Asks again for the list captured when the result arrived; it
									// is final so the listener can read it.
									String[] permissions = new String[deniedPermissions.size()];
									ActivityCompat.requestPermissions(PermissionRequestActivity.this, deniedPermissions.toArray(permissions), REQUEST_CODE);
									Timber.i("userSuppressedPermissionsRequest");
								}
							});
				}
				// Not cancelable, so back or an outside touch cannot close it; the button is the
				// only way on.
				mDialog = builder.setCancelable(false).show();
			} else {
				if (mDialog != null) {
					mDialog.dismiss();
				}
				// All granted: the screen closes, the notification is cleared and the app is
				// handed to Utils.restartApplication.
				finish();
				PermissionsHelper.hideNotification(this);
				Utils.restartApplication(this);
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Dismissed on stop so the dialog's window is not left attached; on the next onStart the
		// permissions are requested again.
		if (mDialog != null) {
			mDialog.dismiss();
		}
	}

	/**
	 * A Context that is not an Activity has no task to start in, so FLAG_ACTIVITY_NEW_TASK is
	 * added in that case.
	 */
	public static void startActivity(@NonNull Context context) {
		Intent intent = new Intent(context, PermissionRequestActivity.class);
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	/**
	 * Used by PermissionsHelper.showNotification for both the tap and the OK action. With a fixed
	 * request code and FLAG_UPDATE_CURRENT, repeated calls reuse the same PendingIntent.
	 */
	public static PendingIntent getPendingIntent(Context context) {
		Intent intent = new Intent(context, PermissionRequestActivity.class);
		return PendingIntent.getActivity(context, 2241, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}
}
