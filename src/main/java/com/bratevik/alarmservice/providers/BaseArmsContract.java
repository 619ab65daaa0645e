package com.bratevik.alarmservice.providers;

import android.net.Uri;
import android.provider.BaseColumns;

public class BaseArmsContract {

    public static final String CONTENT_AUTHORITY = "com.bratevik.apps.arms.base";

    public static final Uri BASE_CONTENT_URI = Uri.parse("content://" + CONTENT_AUTHORITY);

    public static final String QUERY_PARAMETER_DISTINCT = "distinct";

    interface SnaIdColumns {
        public static final String SNA_ID = "sna_id";
    }

    public static class SnaId implements SnaIdColumns {
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath("sna_id").build();

        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.arms.snaid";
    }

    interface LogsColumns extends BaseColumns {
        public static final String TITLE = "title";
        public static final String MESSAGE = "message";
        public static final String TIME = "time";
        public static final String SEVERITY = "severity";
        public static final String COLOR = "color";
    }

    public static class Logs implements LogsColumns {
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath("logs").build();

        /**
         * Newest log entries first, ordered by the time column.
         */
        public static final String DEFAULT_SORT = TIME + " DESC";

        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.arms.log";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.arms.log";
    }

    interface AppsColumns extends BaseColumns {
        public static final String PACKAGE_NAME = "package_name";
        public static final String CONFIG_NAME = "config_name";
    }

    public static class Apps implements AppsColumns {
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath("apps").build();

        public static final String DEFAULT_SORT = PACKAGE_NAME + " ASC";

        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.arms.app";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.arms.app";

        /**
         * Appends the package name as a second path segment: buildAppUri("a.b") gives
         * .../apps/a.b, which getPackageName reads back.
         */
        public static Uri buildAppUri(String p_appPackageName) {
            return CONTENT_URI.buildUpon().appendPath(p_appPackageName).build();
        }

        /**
         * Returns path segment 1, the one after "apps". For .../apps/a.b the segments are [apps,
         * a.b], so it returns a.b; for the bare Apps.CONTENT_URI, get(1) throws
         * IndexOutOfBoundsException.
         */
        public static String getPackageName(Uri uri) {
            return uri.getPathSegments().get(1);
        }
    }

    /**
     * Path segments that match the ones appended to the CONTENT_URI constants above.
     */
    interface Path {

        String SNA_ID = "sna_id";
        String LOGS = "logs";
        String APPS = "apps";
    }

}
