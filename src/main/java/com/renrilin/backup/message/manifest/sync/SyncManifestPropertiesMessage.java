/*
 * Sends the server the backup source's identity properties, stored after the timestamp at position
 * 1 of the message array.
 */
package com.renrilin.backup.message.manifest.sync;

import com.renrilin.backup.identity.BackupSourceIdentityProperties;

/**
 * The source's identity properties for the server to keep with the archive.
 */
public final class SyncManifestPropertiesMessage extends ABackupSyncMessage implements IBackupClientSyncMessage {
    private static final long serialVersionUID = -2950860785338624713L;

    private static final int PROPERTIES_INDEX = 1;

    public SyncManifestPropertiesMessage() {
    }

    public SyncManifestPropertiesMessage(long timestamp, BackupSourceIdentityProperties properties) {
        super(new Object[] { Long.valueOf(timestamp), properties });
    }

    public BackupSourceIdentityProperties getProperties() {
        return (BackupSourceIdentityProperties) super.get(PROPERTIES_INDEX);
    }

    /**
     * Reports the class's serialVersionUID as its remote id, so changing the constant changes both
     * the serialization id and this id.
     */
    public long getRemoteId() {
        return serialVersionUID;
    }
}
