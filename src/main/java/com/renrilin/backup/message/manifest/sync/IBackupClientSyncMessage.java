package com.renrilin.backup.message.manifest.sync;

import com.renrilin.backup.message.IBackupMessage;
import com.renrilin.messaging.security.ISecureMessage;

/**
 * A manifest sync message the client sends; the server's sync handler receives it.
 */
public interface IBackupClientSyncMessage extends IBackupMessage, ISecureMessage {
}
