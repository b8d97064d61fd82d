package android.support.v4.view;

/**
 * Stands in for the old action-bar support library's MenuItem: the platform MenuItem whose setters
 * chain on as the support type.
 */
public interface MenuItem extends android.view.MenuItem {
	@Override
	MenuItem setVisible(boolean visible);

	@Override
	MenuItem setEnabled(boolean enabled);

	@Override
	MenuItem setTitle(CharSequence title);
}
