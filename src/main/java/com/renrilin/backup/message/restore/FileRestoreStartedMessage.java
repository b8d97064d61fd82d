/*
 * Server message announcing the start of one file's restore. It carries the file version, a
 * handler id, a block count and optional restore metadata. fromBytes, length and toBytes with
 * metadata present share one layout after the file version: short handler id, int block count,
 * long block number, byte block type, 16-byte MD5 checksum, int metadata length, then the metadata
 * bytes. toProtobuf and fromProtobuf map the same fields onto the protobuf
 * FileRestoreStartedMessage.
 */
package com.renrilin.backup.message.restore;

import com.renrilin.backup.manifest.SecureFileVersion;
import com.renrilin.backup.message.ASecureFileVersionMessage;
import com.renrilin.backup.message.ISecureBackupServerMessage;
import com.renrilin.backup.restore.RestoreMetadata;
import com.renrilin.crypto.MD5Value;
import com.renrilin.protos.BackupMessages;
import com.renrilin.protos.IProtobufSerializable;
import com.renrilin.protos.ProtoException;
import com.google.protobuf.Message;

import java.nio.Buffer;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public final class FileRestoreStartedMessage extends ASecureFileVersionMessage implements
        ISecureBackupServerMessage, IProtobufSerializable {
    private static final long serialVersionUID = -516780576006781521L;

    /**
     * Held as a short; the protobuf form carries it as an int.
     */
    private short handlerId;
    private int numBlocks;
    /**
     * Null when the message has no metadata; fromBytes sets it only for a positive length.
     */
    private RestoreMetadata restoreMetadata;

    public FileRestoreStartedMessage() {
    }

    public FileRestoreStartedMessage(SecureFileVersion fileVersion, short handlerId, int numBlocks,
            RestoreMetadata metadata) {
        super(fileVersion);
        this.handlerId = handlerId;
        this.numBlocks = numBlocks;
        restoreMetadata = metadata;
    }

    public short getHandlerId() {
        return handlerId;
    }

    public int getNumberOfBlocks() {
        return numBlocks;
    }

    public RestoreMetadata getRestoreMetadata() {
        return restoreMetadata;
    }

    @Override
    public void fromBytes(byte[] bytes) {
        // Reads fields in the order toBytes writes them, starting with the file version; the reads
        // below begin where its bytes end.
        ByteBuffer buf = ByteBuffer.wrap(bytes);
        fileVersion = new SecureFileVersion(buf);
        handlerId = buf.getShort();
        numBlocks = buf.getInt();
        // The block number, block type and checksum are read unconditionally, but they are used
        // only if the length read below is positive.
        long blockNumber = buf.getLong();
        byte metadataBlockType = buf.get();
        MD5Value metadataSoureCksm = MD5Value.newMD5Value(MD5Value.getMD5Bytes(buf));

        int metadataLen = buf.getInt();
        // A zero or negative length leaves restoreMetadata unchanged, which is null on a fresh
        // instance.
        if (metadataLen > 0) {
            // Compares the length with the bytes left before allocating, so a corrupt length
            // cannot cause a huge array allocation; the read would raise the same exception later.
            if (metadataLen > buf.remaining()) {
                throw new BufferUnderflowException();
            }
            byte[] metadata = new byte[metadataLen];
            buf.get(metadata);
            restoreMetadata = new RestoreMetadata(blockNumber, metadata, metadataSoureCksm, metadataBlockType);
        }
    }

    @Override
    public byte[] toBytes() {
        // Allocates exactly length() bytes; if the fields written below exceed that, the buffer
        // throws BufferOverflowException.
        int len = length();
        ByteBuffer buf = ByteBuffer.allocate(len);
        fileVersion.toBytes(buf);
        buf.putShort(handlerId);
        buf.putInt(numBlocks);

        if (restoreMetadata != null) {
            buf.putLong(restoreMetadata.getBlockNumber());
            buf.put(restoreMetadata.getBlockType());
            // Writes the raw checksum bytes, for which length() counts 16.
            buf.put(restoreMetadata.getSourceStrongChecksum().array());

            // Equals getData().length, the same count length() added, so the length prefix and the
            // bytes written agree.
            int metadataLen = getMetadataLen();
            buf.putInt(metadataLen);
            buf.put(restoreMetadata.getData());
        } else {
            // no metadata: empty block type, null checksum and zero length
            buf.put((byte)0);
            buf.put(MD5Value.NULL);
            buf.putInt(0);
        }
        ((Buffer)buf).flip();
        // array() returns the whole backing array, sized exactly by length(), whatever the flip
        // did to position and limit.
        return buf.array();
    }

    @Override
    public int length() {
        // The fixed part after the file version is 2 + 4 + 8 + 1 + 16 + 4 = 35 bytes. With 100
        // bytes of metadata the total is super.length() + 135; without metadata it is
        // super.length() + 35.
        return super.length() + 2 + 4 + 8 + 1 + 16 + 4 + getMetadataLen();
    }

    private int getMetadataLen() {
        return restoreMetadata != null ? restoreMetadata.getData().length : 0;
    }

    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public void fromProtobuf(Message message) throws ProtoException {
        if (message == null || !(message instanceof BackupMessages.FileRestoreStartedMessage)) {
            throw new ProtoException("Could not deserialize " + getClass().getName()
                    + ". The incoming protobuf message is invalid.");
        }
        BackupMessages.FileRestoreStartedMessage protoMessage = (BackupMessages.FileRestoreStartedMessage)message;
        // Each absent field leaves the current value in place, which is zero or null on a fresh
        // instance.
        if (protoMessage.hasHandlerId()) {
            // The cast keeps the low 16 bits, so an int of 40000 becomes -25536; values written by
            // toProtobuf come from a short and survive the round trip unchanged.
            this.handlerId = (short)protoMessage.getHandlerId();
        }
        if (protoMessage.hasNumBlocks()) {
            this.numBlocks = protoMessage.getNumBlocks();
        }
        if (protoMessage.hasRestoreMetadata()) {
            this.restoreMetadata = new RestoreMetadata();
            this.restoreMetadata.fromProtobuf(protoMessage.getRestoreMetadata());
        }
        if (protoMessage.hasFileVersion()) {
            this.fileVersion = new SecureFileVersion();
            this.fileVersion.fromProtobuf(protoMessage.getFileVersion());
        }
    }

    @Override
    public Message toProtobuf() {
        BackupMessages.FileRestoreStartedMessage.Builder builder = BackupMessages.FileRestoreStartedMessage
                .newBuilder();
        // Widened to int for the protobuf field; fromProtobuf narrows it back.
        builder.setHandlerId((int)this.handlerId);
        builder.setNumBlocks(this.numBlocks);
        if (this.restoreMetadata != null) {
            builder.setRestoreMetadata((BackupMessages.RestoreMetadata)this.restoreMetadata.toProtobuf());
        }
        if (this.fileVersion != null) {
            builder.setFileVersion((BackupMessages.SecureFileVersion)this.fileVersion.toProtobuf());
        }
        assert builder.isInitialized();
        return builder.build();
    }

}
