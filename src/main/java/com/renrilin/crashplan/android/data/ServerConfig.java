/*
 * Holds a primary server location and an optional secondary one, derived either from a single
 * hostname or from two address strings.
 */
package com.renrilin.crashplan.android.data;

import com.renrilin.crashplan.android.util.Utils;
import com.renrilin.messaging.ILocation;
import com.renrilin.messaging.Location;

public class ServerConfig {
	private ILocation primary;
	private ILocation secondary;
	
	/**
	 * When the hostname already carries a port, no secondary location is created and
	 * getSecondaryAddress returns null.
	 */
	public ServerConfig(String hostname) {
		this.primary = new Location(hostname);
		// No port given: use 443, with the CPC port as the secondary location.
		if (primary.getPort() <= 0) {
			((Location) primary).setPort(443);
			secondary = new Location(hostname, AppConfig.getInstance().getCpcPort());
		}
	}

	public ServerConfig(String primaryWithPort, String secondaryWithPort) {
		this.primary = new Location(primaryWithPort);
		// When Utils.truthy rejects the secondary string, secondary stays null.
		if (Utils.truthy(secondaryWithPort)) {
			this.secondary = new Location(secondaryWithPort);
		}
	}
	
	public ILocation getPrimaryAddress() {
		return this.primary;
	}
	
	public ILocation getSecondaryAddress() {
		return this.secondary;
	}
}
