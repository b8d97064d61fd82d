package com.ixlatra.common.peer.message;

import com.renrilin.messaging.IMessage;

/**
 * A message that sets up a backup between two peers, a source and a target.
 */
public interface IPeerBackupSetupMessage extends IMessage {
}
