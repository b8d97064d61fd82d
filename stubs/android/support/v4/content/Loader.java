package android.support.v4.content;

import android.content.AsyncTaskLoader;
import android.content.Context;

/**
 * Stands in for the old action-bar support library's Loader. The app's loaders are all cursor
 * loaders run in the background, so this is the platform's own AsyncTaskLoader under the support
 * name, which the platform's LoaderManager runs.
 */
public abstract class Loader<D> extends AsyncTaskLoader<D> {

	public Loader(Context context) {
		super(context);
	}
}
