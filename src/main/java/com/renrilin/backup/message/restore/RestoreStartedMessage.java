/*
 * Server signal with no fields, built on ABackupMessage. Its protobuf form is the default instance
 * of BackupMessages.RestoreStartedMessage, and fromProtobuf only validates the type. getRemoteId
 * returns serialVersionUID as the message id.
 */
package com.renrilin.backup.message.restore;

import com.renrilin.backup.message.ABackupMessage;
import com.renrilin.backup.message.IBackupServerMessage;
import com.renrilin.protos.BackupMessages;
import com.renrilin.protos.IProtobufSerializable;
import com.renrilin.protos.ProtoException;
import com.google.protobuf.Message;

public final class RestoreStartedMessage extends ABackupMessage implements IBackupServerMessage, IProtobufSerializable {
    static final long serialVersionUID = 5963529869148889501L;

    public RestoreStartedMessage() {
    }

    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public void fromProtobuf(Message message) throws ProtoException {
        // Rejects null and any other protobuf type with ProtoException; a valid message has no
        // fields to read.
        if (message == null || !(message instanceof BackupMessages.RestoreStartedMessage)) {
            throw new ProtoException("Could not deserialize " + getClass().getName()
                    + ". The incoming protobuf message is invalid.");
        }
        // Nothing to do
    }

    @Override
    public Message toProtobuf() {
        // The shared default instance is immutable, so returning it is the whole serialized form.
        return BackupMessages.RestoreStartedMessage.getDefaultInstance();
    }
}
