/*
 * Serves the devices SQLite table, opened through ProviderDbHelper, as a content provider. The URI
 * matcher separates the whole collection (devices) from a single row (devices/#). Query, update
 * and delete narrow the single-row form to that _ID, while insert accepts only the collection URI.
 * Every insert, update and delete then reports the request URI through the shared
 * ContentChangePublisher, and each query cursor registers for notifications on its URI.
 */
package com.renrilin.crashplan.android.contentproviders.devices;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;

import com.renrilin.crashplan.android.contentproviders.ProviderDbHelper;
import com.renrilin.crashplan.android.util.ContentChangePublisher;

import java.util.HashMap;

public class DevicesProvider extends ContentProvider {
	public static final String TAG = "DevicesProvider";
	private ProviderDbHelper dbHelper;
	private static final UriMatcher uriMatcher;
	private static final int MATCHER_DEVICES = 1;
	private static final int MATCHER_DEVICE_ID = 2;
	/**
	 * Identity map of every column. With it set on the query builder, a null projection selects
	 * all these columns and a column name outside the map is rejected.
	 */
	private static HashMap<String, String> DevicesProjectionMap;
	static {
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI(DevicesProviderContracts.AUTHORITY, "devices", MATCHER_DEVICES);
		uriMatcher.addURI(DevicesProviderContracts.AUTHORITY, "devices/#", MATCHER_DEVICE_ID);
		// Map each column name to itself.(required for columns used in the
		// "projection" of the query)
		DevicesProjectionMap = new HashMap<String, String>();
		String[] allColumns = new String[] { BaseColumns._ID, DevicesProviderContracts.Devices.GUID,
				DevicesProviderContracts.Devices.LOCATION, DevicesProviderContracts.Devices.IS_CPC,
				DevicesProviderContracts.Devices.LAST_BACKUP, DevicesProviderContracts.Devices.NAME,
				DevicesProviderContracts.Devices.PARENT_GUID, DevicesProviderContracts.Devices.PERCENT_COMPLETE,
				DevicesProviderContracts.Devices.USER_ID, DevicesProviderContracts.Devices.PROPERTIES, };
		for (String column : allColumns) {
			DevicesProjectionMap.put(column, column);
		}
	}

	@Override
	public boolean onCreate() {
		// Only creates the helper; each operation gets the database from it when it runs.
		dbHelper = new ProviderDbHelper(getContext());
		return true;
	}

	@Override
	public int delete(Uri uri, String whereClause, String[] whereValues) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		int deletedRowsCount;
		switch (uriMatcher.match(uri)) {
		case MATCHER_DEVICES:
			deletedRowsCount = db.delete(DevicesProviderContracts.Devices.TABLE_NAME, // table
					whereClause, // where
					whereValues);
			break;
		case MATCHER_DEVICE_ID:
			// UriMatcher's # matches digits only, so this segment is a numeric row id before it is
			// placed in the clause.
			String deviceId = uri.getPathSegments().get(1);
			String mergedWhereClause = BaseColumns._ID + " = " + deviceId;
			// The caller's condition is ANDed onto the id test. Its arguments still bind to its
			// own placeholders because the id is written into the clause directly.
			if (whereClause != null) {
				mergedWhereClause += " AND " + whereClause;
			}
			deletedRowsCount = db.delete(DevicesProviderContracts.Devices.TABLE_NAME, mergedWhereClause, whereValues);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		// The change is published even when no row was deleted.
		notifyChange(uri);
		return deletedRowsCount;
	}

	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
		if (uriMatcher.match(uri) != MATCHER_DEVICES) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		ContentValues values;
		if (initialValues != null) {
			values = new ContentValues(initialValues);
		} else {
			String errMsg = "ContentValues arg for .insert() is null, cannot insert row.";
			throw new SQLException(errMsg);
		}

		SQLiteDatabase db = dbHelper.getWritableDatabase();
		long newRowId = db.insert(DevicesProviderContracts.Devices.TABLE_NAME, // table
				null, // nullColumnHack
				values);

		// SQLiteDatabase.insert returns -1 on failure, which becomes an SQLException. On success
		// the returned URI is CONTENT_ID_URI_BASE plus the new row id, while the change is
		// published on the collection URI.
		if (newRowId > 0) {
			Uri deviceUri = ContentUris.withAppendedId(DevicesProviderContracts.Devices.CONTENT_ID_URI_BASE, newRowId);
			notifyChange(uri);
			return deviceUri;
		} else {
			String errMsg = "Failed to insert row into " + uri;
			throw new SQLException(errMsg);
		}
	}

	@Override
	public Cursor query(Uri uri, String[] selectedColumns, String whereClause, String[] whereValues, String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables(DevicesProviderContracts.Devices.TABLE_NAME);

		switch (uriMatcher.match(uri)) {
		case MATCHER_DEVICES:
			qb.setProjectionMap(DevicesProjectionMap);
			break;
		case MATCHER_DEVICE_ID:
			qb.setProjectionMap(DevicesProjectionMap);
			String id = uri.getPathSegments().get(1);
			// appendWhere adds the id test to the builder, which combines it with the caller's
			// whereClause when the query runs.
			qb.appendWhere(BaseColumns._ID + "=" + id);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		SQLiteDatabase db = dbHelper.getReadableDatabase();

		Cursor cursor = qb.query(db, // db
				selectedColumns, // projection
				whereClause, // selection
				whereValues, // selectionArgs
				null, // groupBy
				null, // having
				sortOrder);

		// Lets anything watching this cursor be told when content at this URI changes.
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	@Override
	public int update(Uri uri, ContentValues updateValues, String whereClause, String[] whereValues) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		int updatedRowsCount;
		switch (uriMatcher.match(uri)) {
		case MATCHER_DEVICES:
			updatedRowsCount = db.update(DevicesProviderContracts.Devices.TABLE_NAME, updateValues, whereClause, whereValues);
			break;
		case MATCHER_DEVICE_ID:
			String id = uri.getPathSegments().get(1);
			// Uses the same id narrowing as delete.
			String mergedWhereClause = BaseColumns._ID + " = " + id;
			if (whereClause != null) {
				mergedWhereClause += " AND " + whereClause;
			}
			updatedRowsCount = db.update(DevicesProviderContracts.Devices.TABLE_NAME, updateValues, mergedWhereClause, whereValues);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		// The change is published even when no row was updated.
		notifyChange(uri);
		return updatedRowsCount;
	}

	@Override
	public String getType(Uri uri) {
		// No MIME type is reported for either URI form.
		return null;
	}

	/**
	 * Changes go through ContentChangePublisher rather than straight to the ContentResolver.
	 * DevicesManager pauses and resumes this same publisher around its bulk replacements.
	 */
	private void notifyChange(Uri uri) {
		ContentChangePublisher.getInstance(getContext()).publish(uri);
	}
}
