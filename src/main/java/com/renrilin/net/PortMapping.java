package com.renrilin.net;

/**
 * A port mapping granted by the router (NatPMP): the internal port, the external port it was
 * mapped to and the lifetime in seconds.
 */
public class PortMapping
{
	private final int internalPort;

	private final int externalPort;

	private final int lifetimeSeconds;

	public PortMapping(int internalPort, int externalPort, int lifetimeSeconds)
	{
		this.internalPort = internalPort;
		this.externalPort = externalPort;
		this.lifetimeSeconds = lifetimeSeconds;
	}

	@Override
	public String toString()
	{
		return "PortMapping[internalPort=" + internalPort + ", externalPort=" + externalPort + ", lifetimeSeconds="
				+ lifetimeSeconds + "]";
	}
}
