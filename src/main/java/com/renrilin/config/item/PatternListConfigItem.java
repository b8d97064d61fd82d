package com.renrilin.config.item;

import com.renrilin.config.ConfigItem;
import com.renrilin.utils.PatternList;

/**
 * Holds a PatternList. It starts with an empty PatternList, so getValue is never null until a nil
 * is read from the xml.
 */
public class PatternListConfigItem extends ConfigItem<PatternList> {

	private static final long serialVersionUID = -3312520407911736240L;

	public PatternListConfigItem() {
		super( new PatternList() );
	}

	/**
	 * Removes all patterns from the PatternList and tells the listeners. A locked item keeps them.
	 */
	public void clear() {
		PatternList value = getValue();
		if( ( value != null ) && !isLocked() ) {
			value.clear();
			publishChangeEvents();
		}
	}
}
