package com.renrilin.backup.message;

import com.renrilin.backup.BackupNotReadyCode;

import java.nio.ByteBuffer;

/**
 * Base of the messages that carry a backup readiness code. The wire form is the code's ordinal as
 * 4 bytes, or -1 for no code.
 */
public abstract class ABackupReadinessMessage extends ABackupMessage {

    private static final long serialVersionUID = -6019664393584452405L;

    protected BackupNotReadyCode notReadyCode;

    public ABackupReadinessMessage() {
        super();
    }

    public ABackupReadinessMessage(BackupNotReadyCode notReadyCode) {
        super();
        this.notReadyCode = notReadyCode;
    }

    /**
     * @return the not ready code, or null when there is none
     */
    public BackupNotReadyCode getNotReadyCode() {
        return notReadyCode;
    }

    @Override
    public void fromBytes(byte[] bytes) {
        // The enum travels by ordinal like BackupStoppedMessage's stop code, so the constants'
        // order is part of the wire format.
        int ordinal = ByteBuffer.wrap(bytes).getInt();
        notReadyCode = ordinal < 0 ? null : BackupNotReadyCode.values()[ordinal];
    }

    @Override
    public byte[] toBytes() {
        ByteBuffer buf = ByteBuffer.allocate(Integer.SIZE / Byte.SIZE);
        buf.putInt(notReadyCode == null ? -1 : notReadyCode.ordinal());
        return buf.array();
    }

    @Override
    public int length() {
        return Integer.SIZE / Byte.SIZE;
    }

    @Override
    public String toString() {
        return super.toString() + "notReadyCode=" + notReadyCode;
    }
}
