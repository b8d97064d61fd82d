package com.renrilin.backup.message;

import com.renrilin.messaging.message.Message;

/**
 * Base of the backup messages that write their own fields in toBytes and read them back in
 * fromBytes.
 */
public abstract class ABackupMessage extends Message implements IBackupMessage {

    private static final long serialVersionUID = -4419905566203591137L;

    public ABackupMessage() {
        super();
    }
}
