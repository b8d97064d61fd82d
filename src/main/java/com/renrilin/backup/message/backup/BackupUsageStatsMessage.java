/*
 * Carries the client's BackupUsageStats and leaves the byte layout to that class. Encoding calls
 * the stats' own toBytes, and decoding builds a new BackupUsageStats from a buffer wrapped around
 * the received bytes.
 */
package com.renrilin.backup.message.backup;

import com.renrilin.backup.message.ABackupMessage;
import com.renrilin.backup.message.IBackupClientMessage;
import com.renrilin.backup.save.BackupUsageStats;

import java.nio.ByteBuffer;

/**
 * The client's usage stats; the wire form is BackupUsageStats' own bytes.
 */
public final class BackupUsageStatsMessage extends ABackupMessage implements IBackupClientMessage {

    private static final long serialVersionUID = -5092224516932806165L;

    /**
     * The no-argument constructor leaves this null until fromBytes sets it.
     */
    private BackupUsageStats usageStats;

    public BackupUsageStatsMessage() {
    }

    public BackupUsageStatsMessage(BackupUsageStats usageStats) {
        this.usageStats = usageStats;
    }

    public BackupUsageStats getUsageStats() {
        return usageStats;
    }

    @Override
    public void fromBytes(byte[] bytes) {
        usageStats = new BackupUsageStats(ByteBuffer.wrap(bytes));
    }

    @Override
    public byte[] toBytes() {
        return usageStats.toBytes();
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        // The stats text is appended directly after the base class's text.
        return super.toString() + usageStats;
    }
}
