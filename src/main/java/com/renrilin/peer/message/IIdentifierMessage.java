package com.renrilin.peer.message;

import com.renrilin.messaging.IMessage;

/**
 * The legacy identification messages, all handled by the IdentifierAgent's legacy receiver.
 */
public interface IIdentifierMessage extends IMessage {
}
