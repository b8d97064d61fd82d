package com.renrilin.backup.message;

import com.renrilin.messaging.security.ISecureMessage;

/**
 * A client message that carries archive data, so a secured session encrypts it.
 */
public interface ISecureBackupClientMessage extends IBackupClientMessage, ISecureMessage {
}
