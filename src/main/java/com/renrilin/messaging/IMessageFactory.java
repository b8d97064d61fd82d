/*
 * Maps remote message ids to classes and creates message instances from those ids.
 */
package com.renrilin.messaging;

public interface IMessageFactory {
	public boolean hasType(long messageRemoteId);

	public void addType(long messageRemoteId, Class<?> _class);

	public IMessage newInstance(long messageRemoteId);
}
