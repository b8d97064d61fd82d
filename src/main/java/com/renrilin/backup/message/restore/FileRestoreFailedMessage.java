/*
 * Server message reporting a failed file restore. It carries one SecureFileVersion held by the
 * base class and converts to and from the protobuf FileRestoreFailedMessage. getRemoteId returns
 * serialVersionUID as the message id.
 */
package com.renrilin.backup.message.restore;

import com.renrilin.backup.manifest.SecureFileVersion;
import com.renrilin.backup.message.ASecureFileVersionMessage;
import com.renrilin.backup.message.ISecureBackupServerMessage;
import com.renrilin.protos.BackupMessages;
import com.renrilin.protos.IProtobufSerializable;
import com.renrilin.protos.ProtoException;
import com.google.protobuf.Message;

public final class FileRestoreFailedMessage extends ASecureFileVersionMessage implements ISecureBackupServerMessage,
        IProtobufSerializable {

    private static final long serialVersionUID = -6246527093498409199L;

    public FileRestoreFailedMessage() {
    }

    public FileRestoreFailedMessage(SecureFileVersion fileVersion) {
        super(fileVersion);
    }

    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public void fromProtobuf(Message message) throws ProtoException {
        // Rejects null and any other protobuf type with ProtoException before the cast below, so
        // the cast cannot throw ClassCastException.
        if (message == null || !(message instanceof BackupMessages.FileRestoreFailedMessage)) {
            throw new ProtoException("Could not deserialize " + getClass().getName()
                    + ". The incoming protobuf message is invalid.");
        }
        BackupMessages.FileRestoreFailedMessage protoMessage = (BackupMessages.FileRestoreFailedMessage)message;
        // When the proto has no file version, the current fileVersion is left as it is, which is
        // null on a freshly built instance.
        if (protoMessage.hasFileVersion()) {
            this.fileVersion = new SecureFileVersion();
            this.fileVersion.fromProtobuf(protoMessage.getFileVersion());
        }
    }

    @Override
    public Message toProtobuf() {
        BackupMessages.FileRestoreFailedMessage.Builder builder = BackupMessages.FileRestoreFailedMessage.newBuilder();

        // A null fileVersion is omitted, and fromProtobuf reads that back as an absent field.
        if (this.fileVersion != null) {
            builder.setFileVersion((BackupMessages.SecureFileVersion)this.fileVersion.toProtobuf());
        }

        // Evaluated only with assertions enabled; build() itself throws if required fields are
        // missing.
        assert builder.isInitialized();
        return builder.build();
    }
}
