/*
 * Carries the reason a backup stopped plus two timestamps as a 20-byte record: a 4-byte enum
 * ordinal followed by two 8-byte values. Timestamps go through LongUtil.toAge with the sender's
 * current time. The receiver rebuilds them with fromAge and its own current time.
 */
package com.renrilin.backup.message.backup;

import com.renrilin.backup.BackupStopCode;
import com.renrilin.backup.message.ABackupMessage;
import com.renrilin.backup.message.ISecureBackupClientMessage;
import com.renrilin.lang.LongUtil;

import java.nio.ByteBuffer;

/**
 * Message containing the stop reason code and other metadata from a backup that is not completed normally.
 * 
 */
public final class BackupStoppedMessage extends ABackupMessage implements ISecureBackupClientMessage {

    private static final long serialVersionUID = -2653698742525123897L;

    /**
     * Null means no stop reason, which isCompleted reports as true.
     */
    private BackupStopCode stopReasonCode;
    private long lastBackupTimestamp;
    private long lastCompletedBackupTimestamp;

    public BackupStoppedMessage() {
    }

    public BackupStoppedMessage(BackupStopCode stopReasonCode_, long lastBackupTimestamp_,
                                long lastCompletedBackupTimestamp_) {
        stopReasonCode = stopReasonCode_;
        lastBackupTimestamp = lastBackupTimestamp_;
        lastCompletedBackupTimestamp = lastCompletedBackupTimestamp_;
    }

    public BackupStopCode getStopReasonCode() {
        return stopReasonCode;
    }

    public boolean isCompleted() {
        return stopReasonCode == null;
    }

    public long getLastBackupTimestamp() {
        return lastBackupTimestamp;
    }

    public long getLastCompletedBackupTimestamp() {
        return lastCompletedBackupTimestamp;
    }

    @Override
    public long getRemoteId() {
        return -2653698742525123897L;
    }

    @Override
    public void fromBytes(byte[] bytes_) {
        ByteBuffer buf = ByteBuffer.wrap(bytes_);

        // The ordinal indexes BackupStopCode.values(), so both ends need the same constant order;
        // an out-of-range value throws ArrayIndexOutOfBoundsException.
        int ordinal = buf.getInt();
        stopReasonCode = BackupStopCode.values()[ordinal];

        long now = System.currentTimeMillis();
        lastBackupTimestamp = LongUtil.fromAge(now, buf.getLong());
        lastCompletedBackupTimestamp = LongUtil.fromAge(now, buf.getLong());
    }

    @Override
    public byte[] toBytes() {
        // (32 + 2 * 64) / 8 = 20 bytes: one int and two longs.
        ByteBuffer buf = ByteBuffer.allocate((Integer.SIZE + 2 * Long.SIZE) / Byte.SIZE);
        // stopReasonCode must be set here, since its ordinal is written unconditionally.
        buf.putInt(stopReasonCode.ordinal());

        long now = System.currentTimeMillis();
        buf.putLong(LongUtil.toAge(now, lastBackupTimestamp));
        buf.putLong(LongUtil.toAge(now, lastCompletedBackupTimestamp));
        buf.flip();
        return buf.array();
    }
}
