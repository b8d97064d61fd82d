package com.renrilin.backup.message;

import com.renrilin.backup.BackupNotReadyCode;
import com.renrilin.protos.BackupMessages;
import com.renrilin.protos.IProtobufSerializable;
import com.renrilin.protos.ProtoException;
import com.google.protobuf.Message;

/**
 * The server is ready for backup. A code may still come with it, e.g. when a child entity reports
 * DISABLED or BUSY.
 */
public final class BackupReadyMessage extends ABackupReadinessMessage implements IBackupServerMessage,
        IProtobufSerializable {

    private static final long serialVersionUID = -1436312208470528461L;

    public BackupReadyMessage() {
    }

    public BackupReadyMessage(BackupNotReadyCode notReadyCode) {
        super(notReadyCode);
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public void fromProtobuf(Message message) throws ProtoException {
        if (message == null || !(message instanceof BackupMessages.BackupReadyMessage)) {
            throw new ProtoException("Could not deserialize " + getClass().getName()
                    + ". The incoming protobuf message is invalid.");
        }
        BackupMessages.BackupReadyMessage protoMessage = (BackupMessages.BackupReadyMessage) message;
        // Same ordinal as the legacy form; an absent field means no code.
        notReadyCode = protoMessage.hasNotReadyCode()
                ? BackupNotReadyCode.values()[protoMessage.getNotReadyCode()] : null;
    }

    @Override
    public Message toProtobuf() {
        BackupMessages.BackupReadyMessage.Builder builder = BackupMessages.BackupReadyMessage.newBuilder();
        if (notReadyCode != null) {
            builder.setNotReadyCode(notReadyCode.ordinal());
        }
        return builder.build();
    }
}
