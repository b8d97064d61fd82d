package android.support.v4.app;

import android.app.ActionBar;
import android.app.Activity;
import android.support.v4.view.Menu;
import android.support.v4.view.MenuItem;
import android.support.v4.view.MenuWrapper;

/**
 * Stands in for the old action-bar support library's FragmentActivity. It is the platform's own
 * Activity with its fragments, loaders and action bar, offered under the support names, and with
 * the options-menu callbacks typed as the support Menu and MenuItem.
 */
public class FragmentActivity extends Activity implements SupportActivity {
	private FragmentManager supportFragmentManager;
	private LoaderManager supportLoaderManager;

	@Override
	public FragmentManager getSupportFragmentManager() {
		if (supportFragmentManager == null) {
			supportFragmentManager = new FragmentManager(getFragmentManager());
		}
		return supportFragmentManager;
	}

	@Override
	public LoaderManager getSupportLoaderManager() {
		if (supportLoaderManager == null) {
			supportLoaderManager = new LoaderManager(getLoaderManager());
		}
		return supportLoaderManager;
	}

	public ActionBar getSupportActionBar() {
		return getActionBar();
	}

	@Override
	public boolean onCreateOptionsMenu(android.view.Menu menu) {
		return onCreateOptionsMenu(MenuWrapper.wrap(menu));
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu((android.view.Menu) menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(android.view.Menu menu) {
		return onPrepareOptionsMenu(MenuWrapper.wrap(menu));
	}

	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu((android.view.Menu) menu);
	}

	@Override
	public boolean onOptionsItemSelected(android.view.MenuItem item) {
		return onOptionsItemSelected(MenuWrapper.wrap(item));
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected((android.view.MenuItem) item);
	}
}
