package com.ixlatra.common.cpc.message;

import com.renrilin.messaging.IMessage;

/**
 * A message a client sends to the CPC (the authority server).
 */
public interface ICPCMessage extends IMessage {
}
