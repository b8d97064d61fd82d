/*
 * Sends one SecureFileVersion to be deleted, using the encoding inherited from
 * ASecureFileVersionMessage.
 */
package com.renrilin.backup.message.backup;

import com.renrilin.backup.manifest.SecureFileVersion;
import com.renrilin.backup.message.ASecureFileVersionMessage;
import com.renrilin.backup.message.ISecureBackupClientMessage;

/**
 * Marks the file version's file deleted in the archive.
 */
public final class DeleteBackupFileMessage extends ASecureFileVersionMessage implements ISecureBackupClientMessage {

    private static final long serialVersionUID = 4514896424420473815L;

    public DeleteBackupFileMessage() {
    }

    public DeleteBackupFileMessage(SecureFileVersion fileVersion) {
        super(fileVersion);
    }

    @Override
    public long getRemoteId() {
        // The remote id is the same number as serialVersionUID.
        return serialVersionUID;
    }
}
