/*
 * Lets client apps fetch connection settings by method name instead of by query. call builds a new
 * Bundle of four strings, reading each value from the subclass on every request, and all table
 * operations do nothing.
 */
package com.bratevik.cpmapiservice.providers;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

/**
 * Hands the CPM clients their server data through ContentResolver.call("METHOD_SERVER_DATA"):
 * hosts without scheme and the tokens, as the subclass gives them. It serves no rows.
 */
public abstract class ServerDataProviderAbs extends ContentProvider {

    /**
     * The getters are called on every request, so a change in the subclass shows on the next call.
     * A null return is stored in the Bundle as null.
     */
    protected abstract String getAdminServerHost();
    protected abstract String getRepositoryServerHost();
    protected abstract String getSnaToken();
    protected abstract String getAccountToken();

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        // Callers get null for any other method name and must treat that as unsupported.
        if (!"METHOD_SERVER_DATA".equals(method)) {
            return null;
        }
        Bundle data = new Bundle();
        data.putString("EXTRA_ADMIN_SERVER_HOST", getAdminServerHost());
        data.putString("EXTRA_REPOSITORY_SERVER_HOST", getRepositoryServerHost());
        data.putString("EXTRA_SNA_TOKEN", getSnaToken());
        data.putString("EXTRA_ACCOUNT_TOKEN", getAccountToken());
        return data;
    }

    @Override
    public boolean onCreate() {
        // Nothing to set up, because the values are taken from the subclass on demand.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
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
