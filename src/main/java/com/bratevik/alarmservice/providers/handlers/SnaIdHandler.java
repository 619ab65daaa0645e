/*
 * Reads a single sna_id value from the provider's sna_id URI.
 */
package com.bratevik.alarmservice.providers.handlers;

import android.content.Context;
import android.database.Cursor;

import com.bratevik.alarmservice.providers.BaseArmsContract;

public class SnaIdHandler {
    /**
     * Queries with a null projection, which returns all columns, and takes sna_id from the first
     * row only. Returns null when the resolver gives no cursor or the cursor has no rows.
     */
    public static String querySnaId(Context p_ctx) {
        String snaId = null;

        final Cursor cursor = p_ctx.getContentResolver().query(BaseArmsContract.SnaId.CONTENT_URI,
                                                                    null,
                                                                    null,
                                                                    null,
                                                                    null
        );
        if (cursor != null) {
            try {
                if (cursor.getCount() > 0) {
                    final int appNameIndex = cursor.getColumnIndexOrThrow(BaseArmsContract.SnaId.SNA_ID);
                    cursor.moveToFirst();
                    snaId = cursor.getString(appNameIndex);
                }
            } finally {
                // Closed in finally so the cursor is released even if the column lookup throws.
                cursor.close();
            }
        }

        return snaId;
    }
}
