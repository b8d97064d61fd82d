/*
 * Each platform menu callback wraps its menu or item with MenuWrapper and calls the support-typed
 * overload, which here does nothing or returns false.
 */
package android.support.v4.app;

import android.app.Activity;
import android.support.v4.view.Menu;
import android.support.v4.view.MenuItem;
import android.support.v4.view.MenuWrapper;
import android.view.MenuInflater;

/**
 * Stands in for the old action-bar support library's Fragment: the platform's own Fragment, with
 * getSupportActivity(), onAttach(SupportActivity) and the menu callbacks typed as the support Menu
 * and MenuItem.
 */
public class Fragment extends android.app.Fragment {

	public SupportActivity getSupportActivity() {
		return (SupportActivity) getActivity();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (activity instanceof SupportActivity) {
			onAttach((SupportActivity) activity);
		}
	}

	public void onAttach(SupportActivity activity) {
	}

	@Override
	public void onCreateOptionsMenu(android.view.Menu menu, MenuInflater inflater) {
		onCreateOptionsMenu(MenuWrapper.wrap(menu), inflater);
	}

	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	}

	@Override
	public void onPrepareOptionsMenu(android.view.Menu menu) {
		onPrepareOptionsMenu(MenuWrapper.wrap(menu));
	}

	public void onPrepareOptionsMenu(Menu menu) {
	}

	@Override
	public boolean onOptionsItemSelected(android.view.MenuItem item) {
		return onOptionsItemSelected(MenuWrapper.wrap(item));
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		return false;
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		return onContextItemSelected(MenuWrapper.wrap(item));
	}

	public boolean onContextItemSelected(MenuItem item) {
		return false;
	}
}
