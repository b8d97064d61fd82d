/*
 * Carries the server's not-ready reason to the client and converts it to and from a protobuf
 * BackupNotReadyMessage. The reason lives in the inherited notReadyCode field. It goes on the wire
 * as the enum's ordinal, so the sender and the receiver must share BackupNotReadyCode's constant
 * order. A null code is sent by leaving the protobuf field unset.
 */
package com.renrilin.backup.message;

import com.renrilin.backup.BackupNotReadyCode;
import com.renrilin.protos.BackupMessages;
import com.renrilin.protos.IProtobufSerializable;
import com.renrilin.protos.ProtoException;
import com.google.protobuf.Message;

/**
 * The server is not ready for backup, with the reason.
 */
public final class BackupNotReadyMessage extends ABackupReadinessMessage implements IBackupServerMessage,
        IProtobufSerializable {

    private static final long serialVersionUID = 6848373553939373237L;

    public BackupNotReadyMessage() {
    }

    public BackupNotReadyMessage(BackupNotReadyCode notReadyCode) {
        super(notReadyCode);
    }

    @Override
    public long getRemoteId() {
        // The remote id is the same number as serialVersionUID, so changing one changes the other.
        return serialVersionUID;
    }

    @Override
    public void fromProtobuf(Message message) throws ProtoException {
        // Null and any other protobuf type are rejected before the cast, so a wrong message ends
        // in ProtoException rather than ClassCastException.
        if (message == null || !(message instanceof BackupMessages.BackupNotReadyMessage)) {
            throw new ProtoException("Could not deserialize " + getClass().getName()
                    + ". The incoming protobuf message is invalid.");
        }
        BackupMessages.BackupNotReadyMessage protoMessage = (BackupMessages.BackupNotReadyMessage) message;
        // Same ordinal as the legacy form; an absent field means no code.
        notReadyCode = protoMessage.hasNotReadyCode()
                ? BackupNotReadyCode.values()[protoMessage.getNotReadyCode()] : null;
    }

    @Override
    public Message toProtobuf() {
        BackupMessages.BackupNotReadyMessage.Builder builder = BackupMessages.BackupNotReadyMessage.newBuilder();
        if (notReadyCode != null) {
            // Only the ordinal is sent, e.g. 0 for the first constant, so reordering
            // BackupNotReadyCode changes what each sent number means.
            builder.setNotReadyCode(notReadyCode.ordinal());
        }
        return builder.build();
    }
}
