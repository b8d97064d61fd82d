/*
 * Sync message that packs a sync id and an fmf entry number into slots 0 and 1 of the base class's
 * object array, and reads the entry number back by index.
 */
package com.renrilin.backup.message.manifest.sync;

public final class GetBackupFileHistoriesMessage extends ABackupSyncMessage implements IBackupClientSyncMessage {
    private static final long serialVersionUID = 1708879187683921489L;

    private static int ENTRY_NUM_INDEX = 1;

    public GetBackupFileHistoriesMessage() {
    }

    public GetBackupFileHistoriesMessage(long syncId, int fmfEntryNumber) {
        super(new Object[] { new Long(syncId), new Integer(fmfEntryNumber) });
    }

    public int getFmfEntryNumber() {
        // Unboxing throws NullPointerException if slot 1 holds null.
        return (Integer)super.get(ENTRY_NUM_INDEX);
    }

    public long getRemoteId() {
        return serialVersionUID;
    }

}
