/*
 * Describes a network endpoint as a host address plus a port.
 */
package com.renrilin.messaging;

public interface ILocation {
	public String getFullAddress();

	public String getAddress();

	public int getPort();
}
