/*
 * Immutable value identifying a source-to-target pair by two long GUIDs. Its string form is built
 * once in the constructor and reused for hashing and toString.
 */
package com.renrilin.backup;

import java.io.Serializable;

/**
 * Represents the backup relationship between a source and a target.
 */
public final class BackupId implements Serializable {

    private static final long serialVersionUID = 3054556840196566606L;

    private final long sourceGuid;
    private final long targetGuid;

    // compute once
    private final String pair;

    public BackupId(long source, long destination) {
        this.sourceGuid = source;
        this.targetGuid = destination;
        this.pair = getIdPair(sourceGuid, targetGuid);
    }

    public final long getSourceGuid() {
        return sourceGuid;
    }

    public final long getTargetGuid() {
        return targetGuid;
    }

    /**
     * Example: getIdPair(12, 34) gives "12>34"; order matters, so (34, 12) is a different id.
     */
    public static final String getIdPair(long sourceGuid, long targetGuid) {
        return sourceGuid + ">" + targetGuid;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof BackupId) {
            BackupId p = (BackupId) obj;
            return this.sourceGuid == p.sourceGuid && this.targetGuid == p.targetGuid;
        }
        return false;
    }

    /**
     * Equal GUID pairs always produce the same string, keeping hashCode consistent with equals.
     */
    @Override
    public int hashCode() {
        return pair.hashCode();
    }

    // the pair is already processed
    @Override
    public String toString() {
        return pair;
    }
}
