package android.support.v4.app;

/**
 * Stands in for the old action-bar support library's SupportActivity: the part of a fragment
 * activity that the app's fragments reach through getSupportActivity().
 */
public interface SupportActivity {
	FragmentManager getSupportFragmentManager();

	LoaderManager getSupportLoaderManager();

	void invalidateOptionsMenu();
}
