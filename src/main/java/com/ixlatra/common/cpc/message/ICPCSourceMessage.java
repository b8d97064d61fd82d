package com.ixlatra.common.cpc.message;

import com.renrilin.messaging.IMessage;

/**
 * A message the CPC (the authority server) sends to a client.
 */
public interface ICPCSourceMessage extends IMessage {
}
