package android.support.v4.widget;

import android.content.Context;
import android.database.Cursor;

/**
 * Stands in for the old action-bar support library's CursorAdapter: the platform's own
 * CursorAdapter under the support name.
 */
public abstract class CursorAdapter extends android.widget.CursorAdapter {

	public CursorAdapter(Context context, Cursor c, int flags) {
		super(context, c, flags);
	}
}
