/*
 * Sends the checksum of the client's new data key, encoded as exactly MD5Value.LENGTH bytes with
 * no other fields.
 */
package com.renrilin.backup.message.manifest;

import com.renrilin.backup.message.ABackupMessage;
import com.renrilin.backup.message.ISecureBackupClientMessage;
import com.renrilin.crypto.MD5Value;

import java.nio.ByteBuffer;

/**
 * Tells the server the checksum of the client's new data key; the wire form is its 16 bytes.
 */
public final class DataKeyChangedMessage extends ABackupMessage implements ISecureBackupClientMessage {

    private static final long serialVersionUID = 7520938618373366497L;

    private MD5Value dataKeyChecksum;

    public DataKeyChangedMessage() {
    }

    public DataKeyChangedMessage(MD5Value dataKeyChecksum) {
        this.dataKeyChecksum = dataKeyChecksum;
    }

    public MD5Value getDataKeyChecksum() {
        return dataKeyChecksum;
    }

    @Override
    public void fromBytes(byte[] bytes) {
        // The checksum is read from the start of the buffer through getMD5Bytes.
        dataKeyChecksum = new MD5Value(MD5Value.getMD5Bytes(ByteBuffer.wrap(bytes)));
    }

    @Override
    public byte[] toBytes() {
        // clone gives the caller its own array, so changes to it cannot reach the checksum's bytes
        // even if array() exposes them.
        return dataKeyChecksum.array().clone();
    }

    @Override
    public int length() {
        return MD5Value.LENGTH;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        return super.toString() + "dataKeyChecksum=" + dataKeyChecksum;
    }
}
