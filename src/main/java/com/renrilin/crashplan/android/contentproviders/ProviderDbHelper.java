/*
 * Creates and migrates the app's SQLite database through SQLiteOpenHelper. SQLiteOpenHelper calls
 * onCreate for a new database and onUpgrade when the stored version is lower than
 * DATABASE_VERSION. onCreate builds the nodes and devices tables with every column of the current
 * schema, so a fresh install runs no upgrade step. onUpgrade chains the per-version ALTER steps.
 * The version 2 step also backfills destination guids and sets the force-reauthorization flag on
 * the CrashPlanApplication fetched in the constructor.
 */
package com.renrilin.crashplan.android.contentproviders;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.renrilin.crashplan.android.contentproviders.archive.ArchiveProviderContracts.Nodes;
import com.renrilin.crashplan.android.data.CrashPlanApplication;
import com.renrilin.crashplan.android.util.CPLog;
import com.renrilin.crashplan.android.util.Utils;

/**
 * Simple helper class to initalize the DB. The Content provider uses it to perform the CRUD commands.
 */
public class ProviderDbHelper extends SQLiteOpenHelper {

    // Must increment this when adding columns to sqlite table definitions or creating new tables:
    private static final int DATABASE_VERSION = 3;
    private static final String DATABASE_NAME = "crashplan.db";

    public final String TAG = getClass().getSimpleName();
    private CrashPlanApplication cpa;

    public ProviderDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        // The version 2 upgrade needs this application object to set the reauthorization flag.
        cpa = Utils.getCpa(context);
    }

    /*
     * Create
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Create nodes table:
        StringBuilder sqlBuilder = new StringBuilder();
        // The column names come from ArchiveProviderContracts.Nodes, so this table matches the
        // provider's projection map. It includes destination_guid and has_initialized_children,
        // which older databases only get through onUpgrade.
        sqlBuilder.append("CREATE TABLE ").append(Nodes.TABLE_NAME).append(" (");
        sqlBuilder.append(Nodes._ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
        sqlBuilder.append(Nodes.FILE_ID_HEX).append(" TEXT, ");
        sqlBuilder.append(Nodes.PARENT_FILE_ID_HEX).append(" TEXT, ");
        sqlBuilder.append(Nodes.DEVICE_GUID).append(" INTEGER, ");
        sqlBuilder.append(Nodes.OWNER_ID).append(" TEXT, ");
        sqlBuilder.append(Nodes.REMOTE_FILENAME).append(" TEXT, ");
        sqlBuilder.append(Nodes.REMOTE_SAFE_PATH).append(" TEXT, ");
        sqlBuilder.append(Nodes.LOCAL_SAFE_PATH).append(" TEXT, ");
        sqlBuilder.append(Nodes.FILE_TYPE).append(" INTEGER, ");
        sqlBuilder.append(Nodes.STATE).append(" INTEGER, ");
        sqlBuilder.append(Nodes.DOWNLOAD_PROGRESS).append(" REAL, ");
        sqlBuilder.append(Nodes.LAST_BACKED_UP).append(" INTEGER, ");
        sqlBuilder.append(Nodes.FILE_SIZE).append(" INTEGER, ");
        sqlBuilder.append(Nodes.DESTINATION_GUID).append(" INTEGER, ");
        sqlBuilder.append(Nodes.HAS_INITIALIZED_CHILDREN).append(" INTEGER");
        sqlBuilder.append(");");

        String sql = sqlBuilder.toString();

        CPLog.d(TAG, "Creating DB table with string: '" + sql + "'");
        db.execSQL(sql);

        // Create devices table:
        sqlBuilder = new StringBuilder();
        // The devices table uses literal names, and its properties column is created here directly
        // but added by the version 2 step on older databases.
        sqlBuilder.append("CREATE TABLE ").append("devices").append(" (");
        sqlBuilder.append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
        sqlBuilder.append("guid").append(" INTEGER, ");
        sqlBuilder.append("location").append(" BLOB, ");
        sqlBuilder.append("parent_guid").append(" INTEGER, ");
        sqlBuilder.append("name").append(" TEXT, ");
        sqlBuilder.append("is_cpc").append(" INTEGER, ");
        sqlBuilder.append("user_id").append(" INTEGER, ");
        sqlBuilder.append("last_backup").append(" INTEGER, ");
        sqlBuilder.append("percent_complete").append(" REAL, ");
        sqlBuilder.append("properties").append(" TEXT");
        sqlBuilder.append(");");

        sql = sqlBuilder.toString();
        CPLog.d(TAG, "Creating DB table with string: '" + sql + "'");
        db.execSQL(sql);
    }

    /*
     * Update
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        CPLog.i(TAG, "Updating DB " + oldVersion + " -> " + newVersion);
        // The cases fall through: an old version of 0 or 1 runs the version 2 step and then the
        // version 3 step, while 2 runs only the version 3 step.
        switch (oldVersion) {
            case 0:
            case 1:
                upgradeToVersion2(db); // FALLTHROUGH BETWEEN ALL CASES
            case 2:
                upgradeFromVersion2ToVersion3(db);
        }
    }

    /**
     * Adds the destination_guid and properties columns, fills in destination_guid from the devices table
     * and forces the user to re-authorize.
     */
    private void upgradeToVersion2(SQLiteDatabase db) {
        CPLog.d(TAG, "Updating DB - adding destination_guid column.");
        // The column must exist before the UPDATE below writes to it.
        db.execSQL("ALTER TABLE " + Nodes.TABLE_NAME + " ADD " + Nodes.DESTINATION_GUID + " INTEGER;");

        CPLog.d(TAG, "Updating DB - adding properties column.");
        db.execSQL("ALTER TABLE " + "devices" + " ADD " + "properties" + " TEXT;");

        // Take the destination guid for existing nodes from the device rows that have a parent.
        CPLog.d(TAG, "Updating DB - setting " + Nodes.DESTINATION_GUID + " on all rows in " +
                Nodes.TABLE_NAME + " to with current destination guid");
        // Selects devices whose parent_guid is not 0, with the "0" argument compared as a number
        // against the INTEGER column. Rows with a NULL parent_guid are not returned, because a
        // comparison with NULL is never true.
        Cursor devicesCursor = db.query("devices",
                new String[]{"guid", "parent_guid"},
                "parent_guid" + " != ?", new String[]{"0"},
                null, null, null);
        try {
        if (devicesCursor.moveToFirst()) {
            do {
                // Index 0 is guid and index 1 is parent_guid, per the projection above. So a
                // device row with guid 7 and parent_guid 3 sets destination_guid to 7 on every
                // node whose device_guid is 3.
                db.execSQL("UPDATE " + Nodes.TABLE_NAME +
                        " SET " + Nodes.DESTINATION_GUID + "=" + devicesCursor.getLong(0) +
                        " WHERE " + Nodes.DEVICE_GUID + "=" + devicesCursor.getLong(1));
            } while (devicesCursor.moveToNext());
        }
        } finally {
            // Closing in finally releases the cursor even if an UPDATE throws.
            devicesCursor.close();
        }

        cpa.setForceReauthorization(true);
    }

    private void upgradeFromVersion2ToVersion3(SQLiteDatabase db) {
        CPLog.d(TAG, "Updating DB - adding has_initialized_children column.");
        // Existing rows hold NULL in the new column, as SQLite gives a column added without a
        // default.
        db.execSQL("ALTER TABLE " + Nodes.TABLE_NAME + " ADD " + Nodes.HAS_INITIALIZED_CHILDREN + " INTEGER;");
    }
}
