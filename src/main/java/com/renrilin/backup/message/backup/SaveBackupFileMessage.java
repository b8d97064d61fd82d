/*
 * Pairs a secure file version with its version data and serializes them back to back in one
 * buffer, file version first. In fromBytes both constructors read from the same buffer in turn, so
 * the order must match toBytes.
 */
package com.renrilin.backup.message.backup;

import com.renrilin.backup.manifest.SecureFileVersion;
import com.renrilin.backup.manifest.VersionData;
import com.renrilin.backup.message.ASecureFileVersionMessage;
import com.renrilin.backup.message.ISecureBackupClientMessage;

import java.io.IOException;
import java.nio.ByteBuffer;

public final class SaveBackupFileMessage extends ASecureFileVersionMessage implements ISecureBackupClientMessage {

    private VersionData versionData;

    public SaveBackupFileMessage() {
    }

    public SaveBackupFileMessage(SecureFileVersion fileVersion_, VersionData versionData_) throws IOException {
        super(fileVersion_);
        versionData = versionData_;
    }

    public VersionData getVersionData() {
        return versionData;
    }

    @Override
    public void fromBytes(byte[] bytes_) {
        ByteBuffer buf = ByteBuffer.wrap(bytes_);
        fileVersion = new SecureFileVersion(buf);
        versionData = new VersionData(buf);
    }

    @Override
    public byte[] toBytes() {
        int fvLen = fileVersion.toBytesLength();
        int vdLen = versionData.toVersionDataBytesLength();
        // The buffer is sized exactly from the two length methods, so their results must match
        // what the two toBytes calls write.
        ByteBuffer buf = ByteBuffer.allocate(fvLen + vdLen);
        fileVersion.toBytes(buf);
        versionData.toVersionDataBytes(buf);
        buf.flip();
        return buf.array();
    }

    @Override
    public int length() {
        // Adds the version data size to the length the superclass reports for the file version
        // message.
        return super.length() + versionData.toVersionDataBytesLength();
    }

    @Override
    public long getRemoteId() {
        return 6529207436614857631L;
    }

    private static final long serialVersionUID = 6529207436614857631L;
}
