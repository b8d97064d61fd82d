package com.renrilin.messaging.message;

import com.renrilin.messaging.IMessage;

/**
 * A message that may be dropped instead of waiting when the outbound queue is full.
 */
public interface IDiscardableMessage extends IMessage {
}
