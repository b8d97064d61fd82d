package com.ixlatra.common.peer.message;

import com.renrilin.messaging.IMessage;

/**
 * A message sent to a peer in its role as backup target.
 */
public interface ITargetMessage extends IMessage {
}
