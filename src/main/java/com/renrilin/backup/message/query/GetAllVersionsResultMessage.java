/*
 * Query result that stores a VersionSet in its toBytes() form at slot 1, next to the query at slot
 * 0, and rebuilds the set on read.
 */
package com.renrilin.backup.message.query;

import com.renrilin.backup.manifest.VersionSet;
import com.renrilin.backup.message.ISecureBackupServerMessage;
import com.renrilin.backup.restore.BackupQueryData;

public final class GetAllVersionsResultMessage extends ABackupQueryMessage implements ISecureBackupServerMessage {
    private static final long serialVersionUID = 4080015336878669562L;

    private static final int VERSION_SET_INDEX = 1;

    public GetAllVersionsResultMessage() {
    }

    public GetAllVersionsResultMessage(BackupQueryData query, VersionSet versionSet) {
        // A null versionSet throws NullPointerException here, before anything is stored.
        super(query, versionSet.toBytes());
    }

    public VersionSet getVersionSet() {
        // Each call builds a new VersionSet from the stored array, so changes to a returned set
        // are not seen by later calls.
        return new VersionSet((Object[])super.get(VERSION_SET_INDEX));
    }

    public long getRemoteId() {
        return serialVersionUID;
    }
}
