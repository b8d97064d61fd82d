package com.renrilin.crashplan.android.contentproviders.archive;

import android.net.Uri;
import android.provider.BaseColumns;

import com.renrilin.crashplan.android.util.Utils;

import java.util.HashSet;
import java.util.Set;

// Contract for access to the content provider.
public final class ArchiveProviderContracts {
    /**
     * Must equal the authority this provider is registered under, or resolver calls will not reach
     * it.
     */
    public static final String AUTHORITY = "com.renrilin.crashplan.android.contentproviders.archive.archiveprovider";

    private ArchiveProviderContracts() { }

    public static final class Nodes implements BaseColumns {
        /**
         * Serves as both the SQL table name and the uri path segment, so renaming it changes both.
         */
        public static final String TABLE_NAME = "nodes";

        private static final String SCHEME = "content://";// Base URIs:
        private static final String URI_PATH_NODES = "/" + TABLE_NAME;
        private static final String URI_PATH_WITH_NODE_ID = URI_PATH_NODES + "/";

        //Path segments for "related" queries:
        public static final int NODE_ID_PATH_POSITION = 1;

        public static final Uri CONTENT_URI = Uri.parse(SCHEME + AUTHORITY + URI_PATH_NODES);
        // A {@code content://} style uri to a single node (path includes node ID):
        public static final Uri CONTENT_ID_URI_BASE = Uri.parse(SCHEME + AUTHORITY + URI_PATH_WITH_NODE_ID);
        public static final Uri CONTENT_ID_URI_PATTERN = Uri.parse(SCHEME + AUTHORITY + URI_PATH_WITH_NODE_ID + "/#");

        // The file ID column in Nodes.
        public static final String FILE_ID_HEX = "file_id_hex";
        // The parent's file ID column in Nodes.
        public static final String PARENT_FILE_ID_HEX = "parent_file_id_hex";
        // The destination guid column in Nodes.
        public static final String DESTINATION_GUID = "destination_guid";
        // The file 's device guid column in Nodes.
        public static final String DEVICE_GUID = "device_guid";
        // The owner id column in Nodes.
        public static final String OWNER_ID = "owner_id";
        // The file 's remote name column in Nodes.
        public static final String REMOTE_FILENAME = "remote_filename";
        // The file 's remote path column in Nodes.
        public static final String REMOTE_SAFE_PATH = "remote_safe_path";
        // The file 's local abs. path column in Nodes.
        public static final String LOCAL_SAFE_PATH = "local_safe_path";

        // Constant for a LOCAL_PATH_NOT_SET
        public static final String LOCAL_PATH_NOT_SET = "\0_LOCAL_PATH_NOT_SET";

        // The file 's type column in Nodes.
        public static final String FILE_TYPE = "file_type";
        // Normal file:
        public static final int TYPE_FILE = 0;
        // directory/i-node (dir or folder)
        public static final int TYPE_DIRECTORY = 1;

        // The file 's state column in Nodes.
        public static final String STATE = "state";
        /**
         * These numbers are persisted in the STATE column, so changing them changes the meaning of
         * existing rows.
         */
        public static final int STATE_NOT_DOWNLOADED = 0;
        public static final int STATE_DOWNLOAD_QUEUED = 1;
        public static final int STATE_DOWNLOAD_PREPARING = 2;
        public static final int STATE_DOWNLOAD_WORKING = 3;
        public static final int STATE_DOWNLOAD_COMPLETED = 4;
        public static final int STATE_DOWNLOAD_FAILED = 5;
        public static final int STATE_DOWNLOAD_MISSING = 6;
        public static final int STATE_UPDATE_AVAILABLE = 7;

        /**
         * STATE_UPDATE_AVAILABLE is in both this set and IS_LOCAL_STATES: a local copy exists but
         * may be downloaded again.
         */
        public static final Set<Integer> CAN_START_DOWNLOAD_STATES = new HashSet<>(Utils.typedList(
                Nodes.STATE_NOT_DOWNLOADED,
                Nodes.STATE_DOWNLOAD_FAILED,
                Nodes.STATE_UPDATE_AVAILABLE,
                Nodes.STATE_DOWNLOAD_MISSING
        ));

        /**
         * Disjoint from CAN_START_DOWNLOAD_STATES, so a node that is downloading cannot start
         * another download.
         */
        public static final Set<Integer> IS_DOWNLOADING_STATES = new HashSet<>(Utils.typedList(
                Nodes.STATE_DOWNLOAD_QUEUED,
                Nodes.STATE_DOWNLOAD_PREPARING,
                Nodes.STATE_DOWNLOAD_WORKING
        ));

        public static final Set<Integer> IS_LOCAL_STATES = new HashSet<>(Utils.typedList(
                Nodes.STATE_DOWNLOAD_COMPLETED,
                Nodes.STATE_UPDATE_AVAILABLE
        ));

        // The file 's download progress column in Nodes.
        public static final String DOWNLOAD_PROGRESS = "download_progress";
        // The file 's last backup column in Nodes.
        public static final String LAST_BACKED_UP = "last_backed_up";
        // The file 's size column in Nodes.
        public static final String FILE_SIZE = "file_size";
        // Does this item have children that it knows about?
        public static final String HAS_INITIALIZED_CHILDREN = "has_initialized_children";

        /**
         * Marks a node with no destination. Real GUIDs are compared against -1.
         */
        public static final long DESTINATION_GUID_NOT_SET = -1;

        // Node columns, used in CP query selections:
        public static final String[] ALL_COLUMNS = new String[]{
                Nodes._ID,
                Nodes.FILE_ID_HEX,
                Nodes.PARENT_FILE_ID_HEX,
                Nodes.DEVICE_GUID,
                Nodes.OWNER_ID,
                Nodes.REMOTE_FILENAME,
                Nodes.REMOTE_SAFE_PATH,
                Nodes.LOCAL_SAFE_PATH,
                Nodes.FILE_TYPE,
                Nodes.STATE,
                Nodes.DOWNLOAD_PROGRESS,
                Nodes.LAST_BACKED_UP,
                Nodes.FILE_SIZE,
                Nodes.DESTINATION_GUID,
                Nodes.HAS_INITIALIZED_CHILDREN
        };

        private Nodes() { }
    }

}
