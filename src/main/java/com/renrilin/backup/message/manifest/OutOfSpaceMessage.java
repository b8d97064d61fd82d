/*
 * Sends OutOfSpaceStats to the client as the single slot of an ObjectArrayMessage, and the stats
 * may be null.
 */
package com.renrilin.backup.message.manifest;

import com.renrilin.backup.manifest.OutOfSpaceStats;
import com.renrilin.backup.message.IBackupServerMessage;
import com.renrilin.messaging.message.ObjectArrayMessage;

/**
 * The server ran out of space, or, with null stats, has space again.
 */
public final class OutOfSpaceMessage extends ObjectArrayMessage implements IBackupServerMessage {

    private static final long serialVersionUID = 1184722330990394406L;

    private static final int STATS_INDEX = 0;

    public OutOfSpaceMessage() {
    }

    public OutOfSpaceMessage(OutOfSpaceStats stats) {
        super(new Object[] { stats });
    }

    public OutOfSpaceStats getOutOfSpaceStats() {
        // Casting null succeeds, so a null slot comes back as null.
        return (OutOfSpaceStats) super.get(STATS_INDEX);
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
