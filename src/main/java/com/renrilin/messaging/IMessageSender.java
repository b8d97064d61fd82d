/*
 * Adds closing and message sending to the IMessageIO statistics.
 */
package com.renrilin.messaging;

public interface IMessageSender extends IMessageIO {
	public void close();

	public void sendMessage(IMessage message) throws MessagingClosed, MessageException;
}
