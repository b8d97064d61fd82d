/*
 * Sends five manifest values as a fixed 49-byte record: two checksums, two longs and one flag
 * byte. fromBytes reads the fields in the same order that toBytes writes them, so any new field
 * must be added to both methods and to length() at the same position.
 */
package com.renrilin.backup.message.manifest;

import com.renrilin.backup.message.ABackupMessage;
import com.renrilin.backup.message.ISecureBackupClientMessage;
import com.renrilin.crypto.MD5Value;

import java.nio.ByteBuffer;

/**
 * The client's manifest state for the server to compare with its own: the transaction log
 * checksum, the last block number, the source properties checksum and the backup paths' last
 * modified sum. The answer is ValidateManifestResultMessage.
 */
public final class ValidateManifestMessage extends ABackupMessage implements ISecureBackupClientMessage {

    private static final long serialVersionUID = -2473935658263718839L;

    private MD5Value txChecksum;
    private long lastBlockNum;
    private MD5Value propertiesChecksum;
    private long pathsLastModifiedSum;
    /**
     * Sent as a single byte through the io.Byte helper.
     */
    private boolean selectedForBackup;

    public ValidateManifestMessage() {
    }

    public ValidateManifestMessage(MD5Value txChecksum, long lastBlockNum, MD5Value propertiesChecksum,
        long pathsLastModifiedSum, boolean selectedForBackup) {
        this.txChecksum = txChecksum;
        this.lastBlockNum = lastBlockNum;
        this.propertiesChecksum = propertiesChecksum;
        this.pathsLastModifiedSum = pathsLastModifiedSum;
        this.selectedForBackup = selectedForBackup;
    }

    public MD5Value getTxChecksum() {
        return txChecksum;
    }

    public long getLastBlockNum() {
        return lastBlockNum;
    }

    public MD5Value getPropertiesChecksum() {
        return propertiesChecksum;
    }

    public long getPathsLastModifiedSum() {
        return pathsLastModifiedSum;
    }

    public boolean isSelectedForBackup() {
        return selectedForBackup;
    }

    @Override
    public void fromBytes(byte[] bytes) {
        // Same order as toBytes. A checksum sent as 16 zero bytes reads back as null.
        ByteBuffer buf = ByteBuffer.wrap(bytes);
        // getNullableMD5Bytes consumes 16 bytes even when it returns null, so lastBlockNum is
        // still read from the right offset.
        txChecksum = MD5Value.getNullableMD5Bytes(buf);
        lastBlockNum = buf.getLong();
        propertiesChecksum = MD5Value.getNullableMD5Bytes(buf);
        pathsLastModifiedSum = buf.getLong();
        // The io.Byte helper is fully qualified because plain Byte in this class means
        // java.lang.Byte, as in length().
        selectedForBackup = com.renrilin.io.Byte.toBoolean(buf.get());
    }

    @Override
    public byte[] toBytes() {
        // 16 + 8 + 16 + 8 + 1 = 49 bytes.
        ByteBuffer buf = ByteBuffer.allocate(length());
        // toNullBytes writes a full 16 bytes even for a null checksum, so the later fields keep
        // their offsets.
        buf.put(MD5Value.toNullBytes(txChecksum));
        buf.putLong(lastBlockNum);
        buf.put(MD5Value.toNullBytes(propertiesChecksum));
        buf.putLong(pathsLastModifiedSum);
        buf.put(com.renrilin.io.Byte.fromBoolean(selectedForBackup));
        return buf.array();
    }

    @Override
    public int length() {
        // Precedence gives 2 * 16 + (2 * 64) / 8 + 1 = 32 + 16 + 1 = 49 bytes.
        return 2 * MD5Value.LENGTH + 2 * Long.SIZE / Byte.SIZE + 1;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        return super.toString() + "txChecksum=" + txChecksum + ", lastBlockNum=" + lastBlockNum
            + ", propertiesChecksum=" + propertiesChecksum + ", pathsLastModifiedSum=" + pathsLastModifiedSum
            + ", selectedForBackup=" + selectedForBackup;
    }
}
