package android.support.v4.app;

import android.os.Bundle;
import android.support.v4.content.Loader;

/**
 * Stands in for the old action-bar support library's LoaderManager: hands on to the platform's
 * own LoaderManager of the activity, with callbacks typed as the support Loader.
 */
public class LoaderManager {

	public interface LoaderCallbacks<D> {
		Loader<D> onCreateLoader(int id, Bundle args);

		void onLoadFinished(Loader<D> loader, D data);

		void onLoaderReset(Loader<D> loader);
	}

	private final android.app.LoaderManager manager;

	LoaderManager(android.app.LoaderManager manager) {
		this.manager = manager;
	}

	public <D> Loader<D> initLoader(int id, Bundle args, final LoaderCallbacks<D> callback) {
		return (Loader<D>) manager.initLoader(id, args, new android.app.LoaderManager.LoaderCallbacks<D>() {
			@Override
			public android.content.Loader<D> onCreateLoader(int id, Bundle args) {
				return callback.onCreateLoader(id, args);
			}

			@Override
			public void onLoadFinished(android.content.Loader<D> loader, D data) {
				callback.onLoadFinished((Loader<D>) loader, data);
			}

			@Override
			public void onLoaderReset(android.content.Loader<D> loader) {
				callback.onLoaderReset((Loader<D>) loader);
			}
		});
	}
}
