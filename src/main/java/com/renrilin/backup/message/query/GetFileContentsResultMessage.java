/*
 * Query result that stores a FileContents object as is at slot 1, next to the BackupQueryData at
 * slot 0, and casts it back on read.
 */
package com.renrilin.backup.message.query;

import com.renrilin.backup.manifest.FileContents;
import com.renrilin.backup.message.ISecureBackupServerMessage;
import com.renrilin.backup.restore.BackupQueryData;

public final class GetFileContentsResultMessage extends ABackupQueryMessage implements ISecureBackupServerMessage {
    private static final long serialVersionUID = 8796875530240546593L;

    private static final int FILE_CONTENTS_INDEX = 1;

    public GetFileContentsResultMessage() {
    }

    public GetFileContentsResultMessage(BackupQueryData query, FileContents contents) {
        super(query, contents);
    }

    public FileContents getFileContents() {
        // Unlike the version-set results, nothing is rebuilt here: the getter returns the object
        // held in slot 1.
        return (FileContents)super.get(FILE_CONTENTS_INDEX);
    }

    public long getRemoteId() {
        return serialVersionUID;
    }
}
