/*
 * Sends the server a list of manifest entries whose parents are missing, stored after the
 * timestamp at position 1 of the message array.
 */
package com.renrilin.backup.message.manifest.sync;

import com.renrilin.backup.manifest.Manifest;

import java.util.List;

/**
 * The client's file manifest entries whose parents the server lacks.
 */
public final class MissingParentMessage extends ABackupSyncMessage implements IBackupClientSyncMessage {
    private static final long serialVersionUID = 8395224683090216431L;

    private static final int ITEMS_INDEX = 1;

    public MissingParentMessage() {
    }

    public MissingParentMessage(long timestamp, List<Manifest.MissingParentItem> missingParentItems) {
        super(new Object[] { Long.valueOf(timestamp), missingParentItems });
    }

    /**
     * The cast is unchecked, so the element type is not verified here; a wrong element type fails
     * only when an item is read.
     */
    @SuppressWarnings("unchecked")
    public List<Manifest.MissingParentItem> getMissingParentItems() {
        return (List<Manifest.MissingParentItem>) super.get(ITEMS_INDEX);
    }

    public long getRemoteId() {
        return serialVersionUID;
    }
}
