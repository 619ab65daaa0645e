/*
 * Static helpers plus shared action, extra and permission strings. They send broadcasts that
 * request login data or a device reboot, and start a service to report a network error. The
 * strings are public so that senders and receivers use the same values.
 */
package com.bratevik.libcommon.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public class BaseRMSUtil {
    public static final String PERMISSION_GET_TOKEN = "com.bratevik.permission.GET_TOKEN";
    public static final String EXTRA_NEW_TOKEN = "NEW_TOKEN";
    public static final String EXTRA_SNA_ID = "SNA_ID";
    public static final String EXTRA_SERVER_HOST = "SERVER_HOST";
    public static final String ACTION_NEW_TOKEN = "com.bratevik.arms.ACTION_NEW_TOKEN";
    public static final String ACTION_NETWORK_ERROR = "com.bratevik.actions.NETWORK_ERROR";
    public static final String ACTION_REQUEST_LOGIN_DATA = "com.bratevik.action.REQUEST_LOGIN_DATA";

    public static void requestLoginData(Context context) {
        Intent intent = new Intent(ACTION_REQUEST_LOGIN_DATA);
        // Sent with no receiver permission, so any registered receiver for this action gets it.
        context.sendBroadcast(intent);
    }
    public static void rebootDevice(Context context) {
        Intent intentPrefix = new Intent("com.bratevik.arms.ACTION_REBOOT_DEVICE");
        // Only receivers that hold the named permission get this broadcast.
        context.sendBroadcast(intentPrefix, "com.bratevik.permission.GENERAL");
    }

    public static void sendNetworkError(@NonNull Context context, @Nullable String serverHost) {
        Intent intent = new Intent(BaseRMSUtil.ACTION_NETWORK_ERROR);
        // A null serverHost is still put as an extra, so the key is present with a null value.
        intent.putExtra(BaseRMSUtil.EXTRA_SERVER_HOST, serverHost);
        PackageManager pm = context.getPackageManager();
        // The service is resolved first and targeted explicitly, because recent Android versions
        // reject startService with an implicit intent. If no installed service handles the action,
        // nothing is started and no error is raised.
        ResolveInfo ri = pm.resolveService(intent, PackageManager.GET_META_DATA);
        if (ri != null) {
            // When several services match, resolveService returns a single best match, and only
            // that one is started.
            ComponentName componentName = new ComponentName(ri.serviceInfo.packageName, ri.serviceInfo.name);
            intent.setComponent(componentName);
            context.startService(intent);
        }
    }
}
