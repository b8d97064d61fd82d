/*
 * Sends the server's BackupServerStats to the client as the single slot of an ObjectArrayMessage.
 * The constructor stores it at STATS_INDEX, and getStats casts that slot back to
 * BackupServerStats.
 */
package com.renrilin.backup.message.backup;

import com.renrilin.backup.message.IBackupServerMessage;
import com.renrilin.backup.save.BackupServerStats;
import com.renrilin.messaging.message.ObjectArrayMessage;

/**
 * The server's stats for the client, e.g. the archive's manifest size.
 */
public final class BackupServerStatsMessage extends ObjectArrayMessage implements IBackupServerMessage {

    private static final long serialVersionUID = 2866787227001618374L;

    private static final int STATS_INDEX = 0;

    public BackupServerStatsMessage() {
    }

    public BackupServerStatsMessage(BackupServerStats stats) {
        super(new Object[] { stats });
    }

    public BackupServerStats getStats() {
        return (BackupServerStats) super.get(STATS_INDEX);
    }

    @Override
    public long getRemoteId() {
        // The remote id is the same number as serialVersionUID.
        return serialVersionUID;
    }
}
