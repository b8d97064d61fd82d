/*
 * Runs the content query on the platform AsyncTaskLoader's background thread and keeps the latest
 * cursor. It closes the cursor it replaces, and any cursor that arrives after a reset or cancel. A
 * content change makes the next start reload.
 */
package android.support.v4.content;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/**
 * Stands in for the old action-bar support library's CursorLoader: queries a ContentResolver in
 * the background, watches the cursor for content changes and reloads when it changes.
 */
public class CursorLoader extends Loader<Cursor> {
	private final ForceLoadContentObserver observer = new ForceLoadContentObserver();

	private Uri uri;
	private String[] projection;
	private String selection;
	private String[] selectionArgs;
	private String sortOrder;
	private Cursor cursor;

	public CursorLoader(Context context) {
		super(context);
	}

	public CursorLoader(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		super(context);
		this.uri = uri;
		this.projection = projection;
		this.selection = selection;
		this.selectionArgs = selectionArgs;
		this.sortOrder = sortOrder;
	}

	@Override
	public Cursor loadInBackground() {
		Cursor c = getContext().getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder);
		if (c != null) {
			// fill the window in the background
			c.getCount();
			c.registerContentObserver(observer);
		}
		return c;
	}

	@Override
	public void deliverResult(Cursor c) {
		if (isReset()) {
			if (c != null) {
				c.close();
			}
			return;
		}
		Cursor old = cursor;
		cursor = c;
		if (isStarted()) {
			super.deliverResult(c);
		}
		if (old != null && old != c && !old.isClosed()) {
			old.close();
		}
	}

	@Override
	protected void onStartLoading() {
		if (cursor != null) {
			deliverResult(cursor);
		}
		if (takeContentChanged() || cursor == null) {
			forceLoad();
		}
	}

	@Override
	protected void onStopLoading() {
		cancelLoad();
	}

	@Override
	public void onCanceled(Cursor c) {
		if (c != null && !c.isClosed()) {
			c.close();
		}
	}

	@Override
	protected void onReset() {
		super.onReset();
		onStopLoading();
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
		cursor = null;
	}

	public void setUri(Uri uri) {
		this.uri = uri;
	}

	public void setProjection(String[] projection) {
		this.projection = projection;
	}

	public void setSelection(String selection) {
		this.selection = selection;
	}

	public void setSelectionArgs(String[] selectionArgs) {
		this.selectionArgs = selectionArgs;
	}

	public void setSortOrder(String sortOrder) {
		this.sortOrder = sortOrder;
	}
}
