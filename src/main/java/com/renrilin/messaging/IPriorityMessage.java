package com.renrilin.messaging;

/**
 * A message that is written ahead of the normal messages waiting on a connection.
 */
public interface IPriorityMessage extends IMessage {
}
