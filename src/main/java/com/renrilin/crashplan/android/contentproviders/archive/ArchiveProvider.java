package com.renrilin.crashplan.android.contentproviders.archive;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.renrilin.crashplan.android.contentproviders.ProviderDbHelper;
import com.renrilin.crashplan.android.contentproviders.archive.ArchiveProviderContracts.Nodes;
import com.renrilin.crashplan.android.util.ContentChangePublisher;

import java.util.HashMap;

/**
 * This is the primary interface to displaying files/folders on the user's device. The ContentResolver provides the
 * query(), insert(), update(), and delete() methods to access data from this class.
 * The class ArchiveCursorAdapter is responsible for actually loading that data into rows.
 * The columns returned by this class are defined in ArchiveProviderContracts.
 */
public class ArchiveProvider extends ContentProvider {
    /**
     * Codes returned by uriMatcher: MATCHER_NODES for the whole table, MATCHER_NODE_ID for one
     * row.
     */
    private static final int MATCHER_NODES = 1;// UriMatchers and associated fields:
    private static final int MATCHER_NODE_ID = 2;
    private static final UriMatcher uriMatcher;
    private ProviderDbHelper dbHelper;

    // 1-to-1 projection mapping of the columns that queries may select:
    private static HashMap<String, String> nodesProjectionMap;

    static {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        // Routing for the Nodes table:
        uriMatcher.addURI(ArchiveProviderContracts.AUTHORITY, Nodes.TABLE_NAME, MATCHER_NODES);
        // "#" matches only a numeric segment, so the id later concatenated into SQL is digits.
        uriMatcher.addURI(ArchiveProviderContracts.AUTHORITY, Nodes.TABLE_NAME + "/#", MATCHER_NODE_ID);

        // create projection map for 1-to-1 mapping of selected columns
        nodesProjectionMap = new HashMap<String, String>();
        // With a projection map set, SQLiteQueryBuilder throws IllegalArgumentException for any
        // requested column not in Nodes.ALL_COLUMNS.
        for (String column : Nodes.ALL_COLUMNS) {
            nodesProjectionMap.put(column, column);
        }
    }


    @Override
    public boolean onCreate() {
        // Does not open the database. Opening and any schema upgrade happen on the first
        // get*Database call.
        dbHelper = new ProviderDbHelper(getContext());
        return true;
    }

    /*
     * Create
     */
    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        // Only the table uri is accepted. A node-id uri throws.
        validateOrThrow(uri);

        SQLiteDatabase db = dbHelper.getWritableDatabase();

        long rowId = -1;// this will get the ID of the last row inserted

        db.beginTransaction();
        try {
            // This path uses the private insert, which marks a missing LOCAL_SAFE_PATH as not set
            // and throws on failure.
            rowId = insert(uri, initialValues, db);

            db.setTransactionSuccessful();

            Uri nodeUri = ContentUris.withAppendedId(Nodes.CONTENT_ID_URI_BASE, rowId);

            notifyChange(uri);

            return nodeUri;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Inserts all values in a single transaction, using the private insert with the DB passed in from here.
     * @return number of rows inserted
     */
    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        validateOrThrow(uri);

        SQLiteDatabase db = dbHelper.getWritableDatabase();

        long rowId = -1;// this will get the ID of the last row inserted
        int insertedCount = 0;

        db.beginTransaction();
        try {
            // All rows share one transaction. The private insert throws on the first failure,
            // setTransactionSuccessful is never reached, and endTransaction rolls back every row.
            // An empty array commits nothing, still notifies, and returns 0.
            for (ContentValues value : values) {// loop over inserting the values
                rowId = insert(uri, value, db);
                insertedCount++;
            }

            db.setTransactionSuccessful();
            ContentUris.withAppendedId(Nodes.CONTENT_ID_URI_BASE, rowId);
            notifyChange(uri);
        } finally {
            db.endTransaction();
        }
        return insertedCount;
    }

    private long insert(Uri uri, ContentValues initialValues, SQLiteDatabase writableDb) {
        long rowId;
        if (initialValues != null) {
            // Make a copy of the values because we may modify them
            ContentValues values = new ContentValues(initialValues);

            if (!values.containsKey(Nodes.LOCAL_SAFE_PATH)) {// mark a missing local_safe_path as not set
                // LOCAL_PATH_NOT_SET begins with a NUL character, which a file path cannot
                // contain, so it cannot equal a real path.
                values.put(Nodes.LOCAL_SAFE_PATH, Nodes.LOCAL_PATH_NOT_SET);
            }

            rowId = writableDb.insert(Nodes.TABLE_NAME, null, values);
            if (rowId == -1)
                throw new SQLException("Failed to insert row into " + uri);
        } else {// initialValues cannot be left null.
            throw new SQLException("ContentValues arg for .insert() is null, cannot insert row.");
        }

        return rowId;
    }

    /*
     * Read
     */

    /**
     * Queries the nodes table, restricted to a single node when the uri includes a node id.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(Nodes.TABLE_NAME);// specifies the table to use for the query

        switch (uriMatcher.match(uri)) {
            case MATCHER_NODES:
                qb.setProjectionMap(nodesProjectionMap);
                break;
            case MATCHER_NODE_ID:
                // Get the node id so that we can apply to the query:
                qb.setProjectionMap(nodesProjectionMap);
                String deviceId = uri.getPathSegments().get(Nodes.NODE_ID_PATH_POSITION);
                qb.appendWhere(Nodes._ID + "=" + deviceId);

                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);

        // Tell the cursor what uri to watch so it knows when its source data changes
        cursor.setNotificationUri(getContext().getContentResolver(), uri);

        return cursor;
    }

    /*
     * Update
     */
    @Override
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        int count = 0; // number of rows updated

        db.beginTransaction();
        try {
            switch (uriMatcher.match(uri)) {
                case MATCHER_NODES:
                    // An unknown uri throws inside the try. The finally then ends the transaction
                    // without success, so nothing is written.
                    count = db.update(Nodes.TABLE_NAME, values, where, whereArgs);
                    db.setTransactionSuccessful();
                    break;

                case MATCHER_NODE_ID:
                    // Get the node id so that we can apply this to the query...
                    String deviceId = uri.getPathSegments().get(Nodes.NODE_ID_PATH_POSITION);

                    where = Nodes._ID + " = " + deviceId + ((where != null) ? " AND (" + where + ")" : "");

                    count = db.update(Nodes.TABLE_NAME, values, where, whereArgs);
                    db.setTransactionSuccessful();
                    break;

                default:
                    throw new IllegalArgumentException("Unknown URI " + uri);
            }
        } finally {
            db.endTransaction();
        }

        // Runs after endTransaction, so listeners are told only after the commit, and only when
        // rows changed.
        if (count > 0)
            notifyChange(uri);

        return count;
    }

    /**
     * Deletes nodes from the database.
     *
     * @param uri   uri
     * @param where where statement (optional)
     *              The optional {@code where} statement and whereArgs can be used to target specific rows
     * @return number of rows deleted
     */
    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int count;

        db.beginTransaction();
        try {
            switch (uriMatcher.match(uri)) {
                case MATCHER_NODES:
                    count = db.delete(
                            Nodes.TABLE_NAME,
                            where,
                            whereArgs
                    );

                    db.setTransactionSuccessful();
                    break;

                // Same id-plus-where combination as in update.
                case MATCHER_NODE_ID:
                    // Get the node id so that we can apply this to the query:
                    String deviceId = uri.getPathSegments().get(Nodes.NODE_ID_PATH_POSITION);
                    where = Nodes._ID + " = " + deviceId + ((where != null) ? " AND (" + where + ")" : "");
                    count = db.delete(Nodes.TABLE_NAME, where, whereArgs);

                    db.setTransactionSuccessful();
                    break;

                default:
                    throw new IllegalArgumentException("Unknown URI " + uri);
            }
        } finally {
            db.endTransaction();
        }


        if (count > 0)
            notifyChange(uri);

        return count;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    // Verification methods:
    private void validateOrThrow(Uri uri) {
        // Only the table uri passes. Node-id uris and unknown uris both throw.
        switch (uriMatcher.match(uri)) {
            case MATCHER_NODES:
                return;
        }
        throw new IllegalArgumentException("Unknown URI " + uri);
    }

    /**
     * Notifies consumers of this change through the ContentChangePublisher.
     *
     * @param uri uri
     */
    private void notifyChange(Uri uri) {
        // Every write in this provider announces its change through here.
        ContentChangePublisher.getInstance(getContext()).publish(uri);
    }
}
