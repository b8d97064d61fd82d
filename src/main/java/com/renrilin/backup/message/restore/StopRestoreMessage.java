package com.renrilin.backup.message.restore;

import com.renrilin.backup.message.ABackupMessage;
import com.renrilin.backup.message.IBackupClientMessage;

/**
 * Asks the server to stop the remote restore; the wire form is the canceled flag byte.
 */
public final class StopRestoreMessage extends ABackupMessage implements IBackupClientMessage {
    private static final long serialVersionUID = -4652440417939424574L;

    private boolean canceled;

    public StopRestoreMessage() {
    }

    public StopRestoreMessage(boolean canceled) {
        this.canceled = canceled;
    }

    public boolean isCanceled() {
        return canceled;
    }

    @Override
    public void fromBytes(byte[] bytes) {
        canceled = com.renrilin.io.Byte.toBoolean(bytes[0]);
    }

    @Override
    public byte[] toBytes() {
        return new byte[] { com.renrilin.io.Byte.fromBoolean(canceled) };
    }

    @Override
    public int length() {
        return 1;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        return super.toString() + "canceled=" + canceled;
    }
}
