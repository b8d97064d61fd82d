/*
 * Pairs a SecureBackupFile with an optional FileHistory and packs both into one byte array: the
 * backup file's bytes first, then the history's bytes, if any.
 */
package com.renrilin.backup.manifest;

import java.io.IOException;
import java.io.Serializable;
import java.nio.ByteBuffer;

public class BackupFileHistory implements Serializable {
    private static final long serialVersionUID = -5836679468960720591L;

    private final SecureBackupFile backupFile;
    private final FileHistory fileHistory;

    public BackupFileHistory(SecureBackupFile backupFile, FileHistory fileHistory) {
        this.backupFile = backupFile;
        this.fileHistory = fileHistory;
    }

    public BackupFileHistory(ByteBuffer buf) throws Exception {
        backupFile = new SecureBackupFile(buf);
        // Whatever the SecureBackupFile constructor leaves unread is taken as the history. An
        // empty remainder means no history, and the field stays null.
        int remaining = buf.remaining();
        if (remaining > 0) {
            byte[] fhdata = new byte[remaining];
            buf.get(fhdata);
            fileHistory = new FileHistory(fhdata);
        } else {
            fileHistory = null;
        }
    }

    public SecureBackupFile getBackupFile() {
        return backupFile;
    }

    public FileHistory getFileHistory() {
        return fileHistory;
    }

    public byte[] toBytes() throws IOException {
        byte[] bfBytes = backupFile.toBytes();
        ByteBuffer buffer = null;
        if (fileHistory != null) {
            buffer = fileHistory.toBytes();
        } else {
            buffer = ByteBuffer.allocate(0);
        }
        // The history buffer's remaining() is used as its length, so fileHistory.toBytes must
        // return a buffer positioned for reading.
        ByteBuffer buf = ByteBuffer.allocate(bfBytes.length + buffer.remaining());
        buf.put(bfBytes).put(buffer);
        return buf.array();
    }

}
