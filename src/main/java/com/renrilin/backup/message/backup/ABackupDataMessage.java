/*
 * Serializes one backup block as a 54-byte block-info header followed by the raw block bytes,
 * encrypting the header with the session's cipher pair when there is one. The write path (toBytes
 * or putMessageHeader) and the read path (fromBytes) share one field order, fixed by
 * fillBlockInfo. fromBytes decrypts first when the leading flag byte is set. It then builds a
 * BackupData whose data source is the rest of the incoming buffer.
 */
package com.renrilin.backup.message.backup;

import com.renrilin.backup.message.ABackupMessage;
import com.renrilin.backup.save.BackupData;
import com.renrilin.crypto.CryptoException;
import com.renrilin.crypto.ICipherPair;
import com.renrilin.crypto.MD5Value;
import com.renrilin.messaging.Session;
import com.renrilin.utils.LangUtils;

import java.nio.ByteBuffer;

public abstract class ABackupDataMessage extends ABackupMessage {

    /**
     * Set by the constructor on the sending side or by fromBytes on the receiving side; toBytes,
     * length and putMessageHeader all read it.
     */
    protected BackupData backupData;

    public ABackupDataMessage() {
        super();
    }

    public ABackupDataMessage(BackupData backupData_) {
        backupData = backupData_;
    }

    /**
     * Null when there is no session or the session has no cipher pair, which selects the plain
     * header format.
     */
    protected final ICipherPair getCipher() {
        Session session = getSession();
        return session != null ? session.getSessionCipherPair() : null;
    }

    private static final int CHECKSUM_SIZE = 16;

    // blockNumber(8), sourceLength(4), sourceWeakChecksum(4), sourceStrongChecksum(16), state(1), type(1),
    // backupLength(4), backupChecksum(16)
    private static final int BLOCK_DATA_SIZE = 54;

    /**
     * Secured: one flag byte plus a 4-byte length, (8 + 32) / 8 = 5, plus the cipher's output size
     * for 54 input bytes. Plain: one flag byte plus the 54 header bytes, 55 in total.
     */
    public static int getMessageHeaderSize(ICipherPair cipher_) {
        return cipher_ != null ? (Byte.SIZE + Integer.SIZE) / Byte.SIZE + cipher_.getEncryptOutputSize(
            BLOCK_DATA_SIZE) : 1 + BLOCK_DATA_SIZE;
    }

    public BackupData getBackupData() {
        return backupData;
    }

    @Override
    public void fromBytes(byte[] bytes_) {
        fromBytes(ByteBuffer.wrap(bytes_));
    }

    public void fromBytes(ByteBuffer message_) {
        ByteBuffer headerBuffer;
        boolean secured = com.renrilin.io.Byte.toBoolean(message_.get());
        if (secured) {
            ICipherPair cipherPair = getCipher();
            int encryptedHeaderLen = message_.getInt();

            int decryptOutputSize = cipherPair.getDecryptOutputSize(encryptedHeaderLen);
            headerBuffer = ByteBuffer.allocate(decryptOutputSize);
            final int origLimit = message_.limit();
            // Narrowing the limit to the encrypted length keeps decrypt from reading into the
            // block data; the finally restores the limit.
            message_.limit(message_.position() + encryptedHeaderLen);
            try {
                cipherPair.decrypt(message_, headerBuffer);
            } catch (CryptoException e) {
                throw new RuntimeException(e);
            } finally {
                message_.limit(origLimit);
                headerBuffer.flip();
            }
        } else {
            headerBuffer = message_;
        }

        // Field order must match fillBlockInfo: block number, source length, weak checksum,
        // 16-byte strong checksum, state, type, backup length, 16-byte backup checksum.
        long blockNumber = headerBuffer.getLong();

        int sourceLength = headerBuffer.getInt();
        int sourceWeakChecksum = headerBuffer.getInt();
        byte[] sourceStrongChecksum = new byte[CHECKSUM_SIZE];
        headerBuffer.get(sourceStrongChecksum);

        byte state = headerBuffer.get();
        byte type = headerBuffer.get();

        int backupLength = headerBuffer.getInt();

        byte[] backupChecksum = new byte[CHECKSUM_SIZE];
        headerBuffer.get(backupChecksum);

        // MAX_DATA_BYTES is 20 * 1024 * 1024 = 20,971,520; a larger declared length is rejected.
        if (backupLength > MAX_DATA_BYTES) {
            throw new RuntimeException("Invalid data length! - MAX_DATA_BYTES=" + MAX_DATA_BYTES + ", backupLength=" +
                backupLength);
        }
        // The bytes left after the header must equal backupLength exactly; a declared 100 with 99
        // remaining is rejected.
        if (message_.remaining() != backupLength) {
            throw new RuntimeException("Did not receive the full data! - backupLength=" + backupLength + ", rem=" +
                message_.remaining());
        }

        // message_ itself, positioned at the payload, is passed as the data source.
        backupData = new BackupData(blockNumber, sourceLength, sourceWeakChecksum, new MD5Value(sourceStrongChecksum),
            state, type, new MD5Value(backupChecksum), message_);
    }

    @Override
    public byte[] toBytes() {
        // The payload size comes from the data buffer, while the header announces
        // getBackupLength(); fromBytes rejects the message unless they agree.
        int dataLength = backupData.getDataBuffer().remaining();

        ByteBuffer buf = ByteBuffer.allocate(getMessageHeaderSize(getCipher()) + dataLength);

        putMessageHeader(buf);
        // Copying advances the data buffer's position to its limit, so afterwards length() no
        // longer counts the payload.
        buf.put(backupData.getDataBuffer());
        return buf.array();
    }

    /**
     * Writes the block info header to the buffer, encrypted when the session has a cipher.
     * 
     * @param buffer_
     */
    protected final void putMessageHeader(ByteBuffer buffer_) {
        ICipherPair cipherPair = getCipher();
        boolean secured = cipherPair != null;
        if (secured) {
            // Format is secured:encryptedLen:{encrypted block info}
            ByteBuffer headerBuffer = ByteBuffer.allocate(BLOCK_DATA_SIZE);

            fillBlockInfo(headerBuffer);
            headerBuffer.flip();

            // The announced length is the cipher's predicted output for 54 bytes, which fromBytes
            // uses to bound decryption.
            int encryptOutputSize = cipherPair.getEncryptOutputSize(BLOCK_DATA_SIZE);

            buffer_.put(com.renrilin.io.Byte.fromBoolean(secured));
            buffer_.putInt(encryptOutputSize);

            try {
                cipherPair.encrypt(headerBuffer, buffer_);
            } catch (CryptoException e) {
                throw new RuntimeException(e);
            }
        } else {
            // Format is secured:block
            buffer_.put(com.renrilin.io.Byte.fromBoolean(secured));
            fillBlockInfo(buffer_);
        }
    }

    /**
     * Writes 54 bytes only if both checksum arrays hold 16 bytes; otherwise the layout no longer
     * matches BLOCK_DATA_SIZE or fromBytes.
     */
    private final void fillBlockInfo(ByteBuffer buffer_) {
        int dataLength = backupData.getBackupLength();

        buffer_.putLong(backupData.getBlockNumber());

        buffer_.putInt(backupData.getSourceLength());
        buffer_.putInt(backupData.getSourceWeakChecksum());
        buffer_.put(backupData.getSourceStrongChecksum().array());

        buffer_.put(backupData.getState());
        buffer_.put(backupData.getType());

        buffer_.putInt(dataLength);

        buffer_.put(backupData.getBackupChecksum().array());
    }

    @Override
    public int length() {
        return getMessageHeaderSize(getCipher()) + backupData.getDataBuffer().remaining();
    }

    @Override
    public long getRemoteId() {
        return 0L;
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append(LangUtils.getClassShortName(getClass())).append("@").append(hashCode()).append("[ ");
        b.append(backupData);
        b.append("]");

        return b.toString();
    }

    private static final int MAX_DATA_BYTES = 20 * 1024 * 1024;

    private static final long serialVersionUID = -2164702448931712286L;
}
