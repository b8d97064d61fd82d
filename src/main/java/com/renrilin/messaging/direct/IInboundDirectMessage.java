package com.renrilin.messaging.direct;

import com.renrilin.messaging.IMessage;

/**
 * A message that a direct session carries on its inbound queue rather than the outbound one.
 */
public interface IInboundDirectMessage extends IMessage {
}
