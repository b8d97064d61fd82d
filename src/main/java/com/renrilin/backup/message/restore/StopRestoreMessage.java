package com.renrilin.backup.message.restore;

import com.renrilin.backup.message.AFlagMessage;
import com.renrilin.backup.message.IBackupClientMessage;

/**
 * Asks the server to stop the remote restore; the wire form is the canceled flag byte.
 */
public final class StopRestoreMessage extends AFlagMessage implements IBackupClientMessage {
    private static final long serialVersionUID = -4652440417939424574L;

    public StopRestoreMessage() {
    }

    public StopRestoreMessage(boolean canceled) {
        super(canceled);
    }

    public boolean isCanceled() {
        return isFlag();
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
