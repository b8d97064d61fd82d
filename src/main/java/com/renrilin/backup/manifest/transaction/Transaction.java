/*
 * Defines the fixed-length binary record shared by every manifest transaction: a type byte, the
 * transaction checksum, the timestamp and the file id, followed by a subclass payload.
 * toByteBuffer writes that header and then calls the abstract payload writer. The ByteBuffer
 * constructor reads the header back in the same order and leaves the position at the payload for
 * the subclass constructor. A removed transaction is marked by replacing its checksum with the
 * null MD5 value.
 */
package com.renrilin.backup.manifest.transaction;

import com.renrilin.crypto.MD5Value;
import com.renrilin.io.path.FileId;
import com.renrilin.utils.LangUtils;

import java.io.Serializable;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Base transaction type, all transactions extend from this
 */
@SuppressWarnings(value = { "serial" })
public abstract class Transaction implements Serializable, ITransaction {

    static final long serialVersionUID = -6728217032067453633L;

    // Stays -1 when built with the FileId-only constructor until setTimestamp is called.
    private long timestamp = -1;
    private final FileId fileId;

    // checksum of this tx
    private MD5Value txChecksum;

    public Transaction(final long timestamp, final FileId fileId) {
        this.timestamp = timestamp;
        this.fileId = fileId;
    }

    public Transaction(final FileId fileId) {
        // for subclasses to provide their own timestamp
        this.fileId = fileId;
    }

    // The type byte is discarded because the concrete class already fixes it through getTxType;
    // the fields after it must be read in the order toByteBuffer writes them.
    public Transaction(final ByteBuffer buf) {
        // skip type
        buf.get();
        txChecksum = MD5Value.newMD5Value(MD5Value.getMD5Bytes(buf, true));
        timestamp = buf.getLong();
        fileId = new FileId(MD5Value.getMD5Bytes(buf));
    }

    public MD5Value getTxChecksum() {
        return txChecksum;
    }

    public void setTxChecksum(final MD5Value txChecksum) {
        this.txChecksum = txChecksum;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(final long timestamp) {
        this.timestamp = timestamp;
    }

    public FileId getFileId() {
        return fileId;
    }

    public boolean isRemoved() {
        return isRemoved(txChecksum);
    }

    public static boolean isRemoved(final MD5Value txChecksum) {
        return MD5Value.isNull(txChecksum);
    }

    public void removed() {
        txChecksum = new MD5Value(MD5Value.NULL);
    }

    // Returns the whole backing array, so the result is 53 bytes long regardless of the flip.
    public byte[] toBytes() {
        return toByteBuffer().array();
    }

    public ByteBuffer toByteBuffer() {
        // 53 bytes holds the 12-byte payload that every subclass here writes, leaving 41 bytes for
        // the header; a larger payload would overflow the buffer.
        final ByteBuffer buf = ByteBuffer.allocate(53);
        buf.put(getTxType());
        buf.put(MD5Value.toNullBytes(txChecksum));
        buf.putLong(timestamp);
        buf.put(fileId.array());
        toByteBuffer(buf);
        ((Buffer) buf).flip();
        return buf;
    }

    protected abstract void toByteBuffer(ByteBuffer buf);

    public String toString() {
        final StringBuffer buffer = new StringBuffer();
        buffer.append(LangUtils.getClassShortName(getClass())).append("@").append(hashCode()).append("[ ");
        buffer.append("txType= ").append(getTxType());
        buffer.append(", txChecksum = ").append(txChecksum);
        buffer.append(", timestamp = ").append(timestamp);
        buffer.append(", fileId = ").append(fileId);
        buffer.append("]");
        return buffer.toString();
    }

    public String toTLRecordString() {
        final StringBuffer buffer = new StringBuffer();
        buffer.append(getTxType());
        buffer.append(",").append(txChecksum);
        buffer.append(",").append(timestamp);
        buffer.append(",").append(fileId);
        return buffer.toString();
    }

}
