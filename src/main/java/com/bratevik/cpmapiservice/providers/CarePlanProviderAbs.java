/*
 * Exposes one patient's stored care plan to other apps as a one-row cursor. Only query does any
 * work, and it ignores the uri, the projection, the selection text and the sort order.
 */
package com.bratevik.cpmapiservice.providers;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.bratevik.cpm.lib.json.CarePlanGsonFactory;
import com.bratevik.cpmapiservice.utils.CarePlanPrefUtils;

/**
 * Serves the stored care plan (CarePlanPrefUtils) of the patient named by the selection argument
 * of "patientToken=?": one row, column "value", the plan as JSON. Read only.
 */
public abstract class CarePlanProviderAbs extends ContentProvider {

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[]{"value"});
        // selectionArgs[0] must be present, so null or empty args throw. A patient with no stored
        // plan still gets one row, holding the text "null" that Gson writes for null.
        cursor.addRow(new Object[]{CarePlanGsonFactory.createGson().toJson(CarePlanPrefUtils.getCarePlan(selectionArgs[0]))});
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return "android.cursor.dir/vnd.com.bratevik.cpm.provider.careplan";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Writes are refused: insert adds nothing, and delete and update report 0 rows.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
