package android.support.v4.view;

/**
 * Stands in for the old action-bar support library's Menu: the platform Menu whose items are the
 * support MenuItem.
 */
public interface Menu extends android.view.Menu {
	@Override
	MenuItem findItem(int id);
}
