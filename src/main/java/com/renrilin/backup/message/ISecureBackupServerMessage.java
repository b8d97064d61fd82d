package com.renrilin.backup.message;

import com.renrilin.messaging.security.ISecureMessage;

/**
 * A server message that carries archive data, so a secured session encrypts it.
 */
public interface ISecureBackupServerMessage extends IBackupServerMessage, ISecureMessage {
}
