package com.renrilin.backup.event.backup;

import com.renrilin.backup.BackupClient;
import com.renrilin.backup.BackupServer;
import com.renrilin.backup.event.ABackupEntityEvent;
import com.renrilin.backup.save.BackupUsageStats;

/**
 * Usage stats a client reported. On the client side it also tells whether the host should pass
 * them on to the authority.
 */
public class BackupUsageStatsEvent extends ABackupEntityEvent {

    private final BackupUsageStats usageStats;
    private final boolean sendToAuthority;

    public BackupUsageStatsEvent(BackupServer server, BackupUsageStats usageStats) {
        super(server);
        this.usageStats = usageStats;
        this.sendToAuthority = false;
    }

    public BackupUsageStatsEvent(BackupClient client, BackupUsageStats usageStats, boolean sendToAuthority) {
        super(client);
        this.usageStats = usageStats;
        this.sendToAuthority = sendToAuthority;
    }

    public BackupUsageStats getUsageStats() {
        return usageStats;
    }

    public boolean isSendToAuthority() {
        return sendToAuthority;
    }
}
