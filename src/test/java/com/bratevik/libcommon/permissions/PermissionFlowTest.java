/*
 * Follows a denied dangerous permission from detection to grant. The test registers
 * write-external-storage as dangerous with the package manager and sends the permission-required
 * broadcast to its own app. It expects a notification whose content intent opens
 * PermissionRequestActivity. That activity requests the denied permission, and once the grant is
 * reported back it finishes and the notification is removed.
 */
package com.bratevik.libcommon.permissions;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.os.Looper;

import com.bratevik.testing.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PermissionFlowTest {

    @Test
    public void deniedPermissionIsAskedForThroughTheNotification() {
        // The system's permission table, which the host holds.
        PermissionInfo storage = new PermissionInfo();
        storage.name = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        storage.protectionLevel = PermissionInfo.PROTECTION_DANGEROUS;
        // Registering the permission as dangerous makes the helper list it as denied, since the
        // app has not been granted it.
        shadowOf(Host.app().getPackageManager()).addPermissionInfo(storage);
        assertTrue(PermissionsHelper.getDeniedPermissions(Host.app()).contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));

        // The receiver runs on the main looper, so the looper is idled before the notification is
        // looked up.
        PermissionsRequiredReceiver.sendToThisApp(Host.app());
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager manager = Host.app().getSystemService(NotificationManager.class);
        // 2545 is the notification id the test looks up, and the same id must be gone at the end.
        Notification notification = shadowOf(manager).getNotification(2545);
        assertNotNull(notification);
        Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(PermissionRequestActivity.class.getName(), opened.getComponent().getClassName());

        PermissionRequestActivity activity = Robolectric.buildActivity(PermissionRequestActivity.class, opened).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertTrue(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));

        // The grant is applied to the app first and then reported to the activity with every
        // result granted, as the system does.
        shadowOf(Host.app()).grantPermissions(request.requestedPermissions);
        int[] granted = new int[request.requestedPermissions.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        assertTrue(activity.isFinishing());
        assertEquals(null, shadowOf(manager).getNotification(2545));
    }
}
