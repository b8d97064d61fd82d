package com.renrilin.config;

import com.renrilin.event.IEvent;

/**
 * Sent by an AConfigItem when its value changes. Subclasses add nothing; their type tells the
 * listeners which item changed. The source is the item that changed.
 */
public abstract class AConfigItemModifiedEvent implements IEvent {

	private AConfigItem configItem;

	void setConfigItem( AConfigItem configItem ) {
		this.configItem = configItem;
	}

	public String getName() {
		return getClass().getSimpleName();
	}

	public Object getSource() {
		return configItem;
	}

	@Override
	public String toString() {
		return getName() + "[ configItem=" + configItem + " ]";
	}
}
