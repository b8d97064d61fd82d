/*
 * Client query message carrying the BackupQueryData at slot 0, a collection of FileIds at slot 1
 * and a done flag at slot 2.
 */
package com.renrilin.backup.message.query;

import com.renrilin.backup.message.ISecureBackupClientMessage;
import com.renrilin.backup.restore.BackupQueryData;
import com.renrilin.io.path.FileId;

import java.util.Collection;

public final class SearchFileVersionsMessage extends ABackupQueryMessage implements ISecureBackupClientMessage {
    private static final long serialVersionUID = -3102801647393452201L;

    private static final int FILE_IDS_INDEX = 1;
    private static final int DONE = 2;

    public SearchFileVersionsMessage() {
    }

    public SearchFileVersionsMessage(BackupQueryData query, Collection<FileId> fileIds, boolean done) {
        // The array order here must match FILE_IDS_INDEX and DONE; done is boxed so that isDone
        // can unbox it.
        super(new Object[] { query, fileIds, new Boolean(done) });
    }

    @SuppressWarnings("unchecked")
    public Collection<FileId> getFileIds() {
        return (Collection<FileId>)super.get(FILE_IDS_INDEX);
    }

    public boolean isDone() {
        // Unboxing throws NullPointerException if slot 2 holds null.
        return ((Boolean)super.get(DONE)).booleanValue();
    }

    public long getRemoteId() {
        return serialVersionUID;
    }
}
