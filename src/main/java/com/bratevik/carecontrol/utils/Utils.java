/*
 * Static helpers of the care app: posting a toast to the main thread, keeping a per-install device
 * id, turning a picked image uri into a file path, and reading that file's EXIF rotation. The path
 * returned by getPath is the kind of path getImageOrientationDegrees reads.
 */
package com.bratevik.carecontrol.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.Toast;

import com.bratevik.carecontrol.CareApp;

import java.io.IOException;
import java.util.UUID;

public class Utils {

    /** Shows a toast from any thread. */
    public static void showInUIThread(final int stringResId, final int toastDuration) {
        // Posting to a handler on the main looper lets background threads show a toast. The app
        // context is used, so no activity is needed.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(CareApp.getAppContext(), stringResId, toastDuration).show();
            }
        });
    }

    /** A random id made on first use and kept in the app's preferences: stable and URL-safe. */
    public static synchronized String getUserDeviceId() {
        // The method is synchronized so that two first calls cannot each make and store a
        // different id.
        SharedPreferences prefs = CareApp.getAppContext().getSharedPreferences("device_id", Context.MODE_PRIVATE);
        String id = prefs.getString("id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            // apply writes to disk in the background, but the value is already in the in-memory
            // preferences, so the next call sees it.
            prefs.edit().putString("id", id).apply();
        }
        return id;
    }

    /** The file path of a picked image (file:// or a media content:// uri), or null. */
    public static String getPath(Context context, Uri uri) {
        // A file uri already carries its path; only other schemes go through the content resolver.
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        String[] projection = {MediaStore.Images.Media.DATA};
        Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
        // query may return null; the method then returns null instead of failing.
        if (cursor == null) {
            return null;
        }
        try {
            // An empty result gives null, and a missing DATA column makes getColumnIndexOrThrow
            // throw. The finally block closes the cursor on every path.
            return cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndexOrThrow(projection[0])) : null;
        } finally {
            cursor.close();
        }
    }

    /** The clockwise rotation the image's EXIF orientation asks for: 0, 90, 180 or 270. */
    public static int getImageOrientationDegrees(String path) {
        int orientation;
        try {
            orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
        } catch (IOException e) {
            // A file that cannot be read counts as not rotated.
            return 0;
        }
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90: return 90;
            case ExifInterface.ORIENTATION_ROTATE_180: return 180;
            case ExifInterface.ORIENTATION_ROTATE_270: return 270;
            // Mirrored, normal and unknown orientations all give 0, so only the three pure
            // rotations are reported.
            default: return 0;
        }
    }
}
