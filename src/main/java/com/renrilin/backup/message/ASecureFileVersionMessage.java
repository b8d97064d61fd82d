package com.renrilin.backup.message;

import com.renrilin.backup.manifest.SecureFileVersion;

import java.nio.ByteBuffer;

/**
 * Base of the messages about one file version. The wire form is the file version's own bytes;
 * subclasses append their fields after it.
 */
public abstract class ASecureFileVersionMessage extends ABackupMessage {

    private static final long serialVersionUID = 2380377458425458740L;

    protected SecureFileVersion fileVersion;

    public ASecureFileVersionMessage() {
        super();
    }

    public ASecureFileVersionMessage(SecureFileVersion fileVersion) {
        super();
        this.fileVersion = fileVersion;
    }

    public SecureFileVersion getFileVersion() {
        return fileVersion;
    }

    @Override
    public void fromBytes(byte[] bytes) {
        fileVersion = new SecureFileVersion(ByteBuffer.wrap(bytes));
    }

    @Override
    public byte[] toBytes() {
        return fileVersion.toBytes();
    }

    @Override
    public int length() {
        return fileVersion.toBytesLength();
    }

    @Override
    public String toString() {
        return super.toString() + fileVersion;
    }
}
