/*
 * Server signal with no payload. Its protobuf form is just the default instance of
 * BackupMessages.RestoreNotReadyMessage, and fromProtobuf only checks that the incoming message
 * has that type. getRemoteId returns serialVersionUID as the message id.
 */
package com.renrilin.backup.message.restore;

import com.renrilin.backup.message.IBackupServerMessage;
import com.renrilin.messaging.message.EmptyMessage;
import com.renrilin.protos.BackupMessages;
import com.renrilin.protos.IProtobufSerializable;
import com.renrilin.protos.ProtoException;
import com.google.protobuf.Message;

public final class RestoreNotReadyMessage extends EmptyMessage implements IBackupServerMessage, IProtobufSerializable {
    private static final long serialVersionUID = -4768268374905133648L;

    public RestoreNotReadyMessage() {
    }

    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public void fromProtobuf(Message message) throws ProtoException {
        // Null or any other protobuf type throws ProtoException; a matching message has no fields
        // to copy.
        if (message == null || !(message instanceof BackupMessages.RestoreNotReadyMessage)) {
            throw new ProtoException("Could not deserialize " + getClass().getName()
                    + ". The incoming protobuf message is invalid.");
        }
        // Nothing to do
    }

    @Override
    public Message toProtobuf() {
        // getDefaultInstance returns a shared immutable instance, so no builder is needed.
        return BackupMessages.RestoreNotReadyMessage.getDefaultInstance();
    }
}
