/*
 * Query result holding the BackupQueryData at slot 0, a SecureFileVersionSet in its toBytes() form
 * at slot 1 and a done flag at slot 2. getFileVersionSet builds a new set from the stored array on
 * each call.
 */
package com.renrilin.backup.message.query;

import com.renrilin.backup.manifest.SecureFileVersionSet;
import com.renrilin.backup.message.ISecureBackupServerMessage;
import com.renrilin.backup.restore.BackupQueryData;

public final class GetChildrenFileVersionsResultMessage extends ABackupQueryMessage implements
        ISecureBackupServerMessage {
    private static final long serialVersionUID = 7341327593800708183L;

    private static final int FILE_SET_INDEX = 1;
    private static final int DONE_INDEX = 2;

    public GetChildrenFileVersionsResultMessage() {
    }

    public GetChildrenFileVersionsResultMessage(BackupQueryData backupQueryData, SecureFileVersionSet fileVersionSet,
            boolean done) {
        // fileVersionSet must be non-null, since toBytes() is called on it.
        super(new Object[] { backupQueryData, fileVersionSet.toBytes(), new Boolean(done) });
    }

    public SecureFileVersionSet getFileVersionSet() {
        return new SecureFileVersionSet((Object[])super.get(FILE_SET_INDEX));
    }

    public boolean isDone() {
        Boolean done = (Boolean)super.get(DONE_INDEX);
        // Checked only when assertions are enabled; otherwise a null slot fails with
        // NullPointerException on the unboxing below.
        assert done != null;

        return done.booleanValue();
    }

    public long getRemoteId() {
        return serialVersionUID;
    }
}
