/*
 * Holds one batch's last file id and size, both fixed at construction, with a done flag that
 * starts false and can be changed by the caller.
 */
package com.renrilin.backup.manifest;

import com.renrilin.io.path.FileId;

/**
 * Describes one batch of file versions: the last file id and the batch size.
 */
public class FileVersionSetBatch {

    private boolean done;

    private final FileId lastFileId;

    private final int batchSize;

    public FileVersionSetBatch(FileId lastFileId, int batchSize) {
        done = false;
        this.lastFileId = lastFileId;
        this.batchSize = batchSize;
    }

    public int getBatchSize() {
        return batchSize;
    }

    public void setDone(boolean done) {
        this.done = done;
    }

    public boolean isDone() {
        return done;
    }

    public FileId getLastFileId() {
        return lastFileId;
    }

    /**
     * hashCode is Object's here, as this class does not override it, so two batches with equal
     * fields print differently.
     */
    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(getClass().getSimpleName()).append("@").append(hashCode()).append("[ ");
        buffer.append(", lastFileId=").append(lastFileId);
        buffer.append(", batchSize=").append(batchSize);
        buffer.append(", done=").append(done);
        buffer.append(" ]");
        return buffer.toString();
    }

}
