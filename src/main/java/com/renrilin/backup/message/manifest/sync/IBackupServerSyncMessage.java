package com.renrilin.backup.message.manifest.sync;

import com.renrilin.backup.message.IBackupMessage;
import com.renrilin.messaging.security.ISecureMessage;

/**
 * A manifest sync message the server sends; the client's sync handler receives it.
 */
public interface IBackupServerSyncMessage extends IBackupMessage, ISecureMessage {
}
