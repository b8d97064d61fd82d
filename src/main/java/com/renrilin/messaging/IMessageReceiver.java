package com.renrilin.messaging;

/**
 * Takes the messages a Session hands to it for the message types it was registered for.
 */
public interface IMessageReceiver {
	public void receiveMessage(IMessage message);
}
