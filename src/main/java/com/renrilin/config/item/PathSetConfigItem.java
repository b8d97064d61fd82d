package com.renrilin.config.item;

import com.renrilin.config.ConfigItem;
import com.renrilin.io.path.PathSet;
import com.renrilin.io.path.PathSetVariables;

/**
 * Holds a PathSet. It starts with an empty PathSet, so getValue is never null until a nil is
 * read from the xml.
 */
public class PathSetConfigItem extends ConfigItem<PathSet> {

	private static final long serialVersionUID = 2926460522718353021L;

	public PathSetConfigItem() {
		super( new PathSet() );
	}

	/**
	 * True when there is no PathSet or it holds no paths.
	 */
	public boolean isEmpty() {
		PathSet pathSet = getValue();
		return ( pathSet == null ) || pathSet.isEmpty();
	}

	/**
	 * Replaces the PathSet variables (user home, desktop, ...) in the paths with the real paths for
	 * the given user home.
	 */
	public void convertVariables( String userHome ) {
		PathSet pathSet = getValue();
		if( pathSet != null ) {
			PathSetVariables.replaceVariables( pathSet, userHome );
		}
	}

	/**
	 * Removes all paths from the PathSet and tells the listeners. A locked item keeps them.
	 */
	public void clear() {
		PathSet value = getValue();
		if( ( value != null ) && !isLocked() ) {
			value.clear();
			publishChangeEvents();
		}
	}
}
