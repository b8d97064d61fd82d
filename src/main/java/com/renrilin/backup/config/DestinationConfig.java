/*
 * Represents one destination inside a backup set, identified by its guid alone; the guid serves as
 * the map key through getId and setId.
 */
package com.renrilin.backup.config;

import com.renrilin.config.AConfigMapComponent;
import com.renrilin.utils.LangUtils;

public final class DestinationConfig extends AConfigMapComponent<Long> {

	private static final long serialVersionUID = -1196704981438396259L;

	private Long guid;
	
	public DestinationConfig() {
	}

	public DestinationConfig(Long guid) {
		this.guid = guid;
	}

	@Override
	public Long getId() {
		return guid;
	}

	@Override
	public void setId(Long guid) {
		this.guid = guid;
	}
	
	@Override
	public boolean equals(Object obj) {
		boolean equals;
		if (obj instanceof DestinationConfig) {
			DestinationConfig them = (DestinationConfig) obj;
			equals = LangUtils.equals(guid, them.getId());
		} else {
			equals = super.equals(obj);
		}
		return equals;
	}
	
	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append(super.toString());
		buffer.append(", guid=").append(guid);
		buffer.append(" ]");
		return buffer.toString();
	}
	
	
}
