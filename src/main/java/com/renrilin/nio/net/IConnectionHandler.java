package com.renrilin.nio.net;

/**
 * Network connection event handler.
 */
public interface IConnectionHandler {
	/**
	 * Called when a connection has been established.
	 * 
	 * @param connection The connection that has been established.
	 */
	public void connected(IConnection connection);
	
	/**
	 * Called when a connection is ready for use.
	 * 
	 * @param connection The connection that is ready.
	 */
	public void ready(IConnection connection);
	
	/**
	 * Called when a connection is disconnected.
	 * 
	 * @param connection The connection that has been disconnected.
	 */
	public void disconnected(IConnection connection);
}
