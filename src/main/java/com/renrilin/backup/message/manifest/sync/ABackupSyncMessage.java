package com.renrilin.backup.message.manifest.sync;

import com.renrilin.backup.message.IBackupMessage;
import com.renrilin.messaging.message.ObjectArrayMessage;

/**
 * Base of the manifest sync messages. Slot 0 always holds the timestamp of the sync the message
 * belongs to, and subclasses put their own values at slot 1 onward.
 */
public abstract class ABackupSyncMessage extends ObjectArrayMessage implements IBackupMessage {

    private static final long serialVersionUID = -2006393837612372447L;

    private static final int SYNC_TIMESTAMP_INDEX = 0;

    public ABackupSyncMessage() {
    }

    protected ABackupSyncMessage(Object[] data) {
        super(data);
    }

    public long getSyncTimestamp() {
        return ((Long) super.get(SYNC_TIMESTAMP_INDEX)).longValue();
    }
}
