/*
 * Search result holding the BackupQueryData at slot 0, a SecureFileVersionSet in its toBytes()
 * form at slot 1 and a done flag at slot 2.
 */
package com.renrilin.backup.message.query;

import com.renrilin.backup.manifest.SecureFileVersionSet;
import com.renrilin.backup.message.ISecureBackupServerMessage;
import com.renrilin.backup.restore.BackupQueryData;

public final class SearchFileVersionsResultMessage extends ABackupQueryMessage implements ISecureBackupServerMessage {
    private static final long serialVersionUID = 1503919696780853235L;

    private static final int FILE_SET_INDEX = 1;
    private static final int DONE = 2;

    public SearchFileVersionsResultMessage() {
    }

    public SearchFileVersionsResultMessage(BackupQueryData query, SecureFileVersionSet fileVersionSet, boolean done) {
        // toBytes() requires a non-null set; getFileVersionSet rebuilds the set from this stored
        // form.
        super(new Object[] { query, fileVersionSet.toBytes(), new Boolean(done) });

    }

    public SecureFileVersionSet getFileVersionSet() {
        // Returns a new set built from the stored array on every call.
        return new SecureFileVersionSet((Object[])super.get(FILE_SET_INDEX));
    }

    public boolean isDone() {
        // Unboxing throws NullPointerException if slot 2 holds null.
        return ((Boolean)super.get(DONE)).booleanValue();
    }

    public long getRemoteId() {
        return serialVersionUID;
    }
}
