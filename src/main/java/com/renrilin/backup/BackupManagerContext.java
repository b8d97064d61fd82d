/*
 * Carries the four collaborators a BackupManager is built with: the message provider, its own
 * identity, the backup configuration and the volume watcher. Every field is final and set once in
 * the constructor, and the getters return them as given. No argument is checked for null, so a
 * null shows up only where a caller uses it.
 */
package com.renrilin.backup;

import com.renrilin.backup.config.BackupConfig;
import com.renrilin.backup.identity.IBackupIdentity;
import com.renrilin.messaging.IMessageProvider;
import com.renrilin.os.VolumeWatcher;

public class BackupManagerContext {

    private final IMessageProvider provider;
    private final IBackupIdentity self;
    private final BackupConfig backupConfig;
    private final VolumeWatcher volumeWatcher;

    /**
     * @param provider provider
     * @param self identity
     * @param backupConfig backup config
     */
    public BackupManagerContext(IMessageProvider provider, IBackupIdentity self, BackupConfig backupConfig,
                                VolumeWatcher volumeWatcher) {
        this.provider = provider;
        this.self = self;
        this.backupConfig = backupConfig;
        this.volumeWatcher = volumeWatcher;
    }

    public IMessageProvider getProvider() {
        return this.provider;
    }

    public IBackupIdentity getSelf() {
        return this.self;
    }

    public BackupConfig getBackupConfig() {
        return this.backupConfig;
    }

    /**
     * @return the volumeWatcher
     */
    public VolumeWatcher getVolumeWatcher() {
        return this.volumeWatcher;
    }
}
