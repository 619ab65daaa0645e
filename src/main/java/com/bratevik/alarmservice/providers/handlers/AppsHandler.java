/*
 * Reads the package_name column of every row in the apps table through the ContentResolver and
 * returns the values as a list of strings.
 */
package com.bratevik.alarmservice.providers.handlers;

import android.content.Context;
import android.database.Cursor;

import com.bratevik.alarmservice.providers.BaseArmsContract;

import java.util.ArrayList;
import java.util.List;

public class AppsHandler {

    /**
     * Synchronized on AppsHandler.class, so concurrent callers query one at a time. Returns an
     * empty list when the resolver gives no cursor. Rows keep the provider's default order, and
     * duplicates are kept.
     */
    public synchronized static List<String> queryAllPackageNames(Context p_ctx) {
        List<String> packageNamesList = new ArrayList<String>();

        String[] appNameProjection = {BaseArmsContract.Apps.PACKAGE_NAME};

        final Cursor cursor = p_ctx.getContentResolver().query(BaseArmsContract.Apps.CONTENT_URI,
                                                                    appNameProjection,
                                                                    null,
                                                                    null,
                                                                    null
        );
        if (cursor != null) {
            try {
                final int appNameIndex = cursor.getColumnIndexOrThrow(BaseArmsContract.Apps.PACKAGE_NAME);
                while (cursor.moveToNext()) {
                    String appName = cursor.getString(appNameIndex);
                    packageNamesList.add(appName);
                }
            } finally {
                // Closed in finally so the cursor is released even if getColumnIndexOrThrow throws
                // for a missing column.
                cursor.close();
            }
        }

        return packageNamesList;
    }
}
