/*
 * Holds the authority, URIs, table name and column names that DevicesProvider and its callers
 * share. Both classes have private constructors, so only their constants are used.
 */
package com.renrilin.crashplan.android.contentproviders.devices;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * CONTRACTS that define the SQLite database structure (i.e. table name and column headings) for both the ContentProvider and ContentResolver
 */
public final class DevicesProviderContracts {
    public static final String AUTHORITY = "com.renrilin.crashplan.android.contentproviders.devices.devicesprovider";

    private DevicesProviderContracts() {}

    /**
     * Shared table definition between the ContentProvider and ContentResolver classes.
     */
    public static final class Devices implements BaseColumns {

        /**
         * Matches the index the provider reads with getPathSegments().get(1) for devices/<id>
         * URIs.
         */
        public static final int DEVICE_ID_PATH_POSITION = 1;
        private static final String SCHEME = "content://";
        private static final String URI_PATH_DEVICES = "/devices";
        private static final String URI_PATH_WITH_DEVICE_ID = URI_PATH_DEVICES + "/";

        public static final Uri CONTENT_URI = Uri.parse(SCHEME + AUTHORITY + URI_PATH_DEVICES);
        /**
         * Ends with a slash; insert appends new row ids to it with ContentUris.withAppendedId.
         */
        public static final Uri CONTENT_ID_URI_BASE = Uri.parse(SCHEME + AUTHORITY + URI_PATH_WITH_DEVICE_ID);
        public static final Uri CONTENT_ID_URI_PATTERN = Uri.parse(SCHEME + AUTHORITY + URI_PATH_WITH_DEVICE_ID + "/#");

        /**
         * The provider uses this table name for every SQL call. Its columns are listed below, plus
         * _ID from BaseColumns.
         */
        public static final String TABLE_NAME = "devices";

        /**
         * The GUID is the device identity that parent_guid points to, and a parent_guid of 0 marks
         * a top-level device.
         */
        public static final String GUID = "guid";
        public static final String LOCATION = "location";
        public static final String IS_CPC = "is_cpc";
        public static final String LAST_BACKUP = "last_backup";
        public static final String NAME = "name";
        public static final String PARENT_GUID = "parent_guid";
        public static final String PERCENT_COMPLETE = "percent_complete";
        public static final String USER_ID = "user_id";
        public static final String PROPERTIES = "properties";

        private Devices() { }
    }
}
