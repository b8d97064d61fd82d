/*
 * Carries the outcome of a stopped restore (a completed flag, an error flag and a session
 * timestamp) as a three-slot object array held by ObjectArrayMessage, and converts it to and from
 * the generated BackupMessages.RestoreStoppedMessage protobuf. The index constants fix the slot
 * order that the constructor, getters, fromProtobuf and toProtobuf all share. The no-argument
 * constructor is the form that fromProtobuf then fills.
 */
package com.renrilin.backup.message.restore;

import com.renrilin.backup.message.ISecureBackupServerMessage;
import com.renrilin.messaging.message.ObjectArrayMessage;
import com.renrilin.protos.BackupMessages;
import com.renrilin.protos.IProtobufSerializable;
import com.renrilin.protos.ProtoException;
import com.google.protobuf.Message;

public final class RestoreStoppedMessage extends ObjectArrayMessage implements ISecureBackupServerMessage, IProtobufSerializable {
    /**
     * getRemoteId returns this same value, so it serves both as the serialization version and as
     * the message's remote id; changing it changes both.
     */
    private static final long serialVersionUID = 6761991763772067555L;
    private static final int COMPLETED_INDEX = 0;
    private static final int ERROR_INDEX = 1;
    private static final int SESSION_TIMESTAMP_INDEX = 2;

    public RestoreStoppedMessage() {
    }

    /**
     * Autoboxes the values in slot order 0, 1, 2 to match the index constants.
     */
    public RestoreStoppedMessage(boolean completed, boolean error, long sessionTimestamp) {
        super(new Object[]{completed, error, sessionTimestamp});
    }

    public boolean isCompleted() {
        // The unboxing cast throws NullPointerException when the slot is null, which happens after
        // fromProtobuf reads a message lacking that field.
        return (Boolean) super.get(COMPLETED_INDEX);
    }

    public boolean isError() {
        return (Boolean) super.get(ERROR_INDEX);
    }

    public long getSessionTimestamp() {
        return (Long) super.get(SESSION_TIMESTAMP_INDEX);
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public void fromProtobuf(Message message) throws ProtoException {
        if (message == null || !(message instanceof BackupMessages.RestoreStoppedMessage)) {
            throw new ProtoException("Could not deserialize " + this.getClass().getName() + ". The incoming protobuf message is invalid.");
        }

        BackupMessages.RestoreStoppedMessage protoMessage = (BackupMessages.RestoreStoppedMessage) message;

        // Fields absent from the protobuf stay null rather than becoming false or 0, so absence is
        // kept in the array.
        Boolean isCompleted = null;
        Boolean isError = null;
        Long sessionTimestamp = null;

        if (protoMessage.hasIsCompleted()) {
            isCompleted = new Boolean(protoMessage.getIsCompleted());
        }
        if (protoMessage.hasIsError()) {
            isError = new Boolean(protoMessage.getIsError());
        }
        if (protoMessage.hasSessionTimestamp()) {
            sessionTimestamp = new Long(protoMessage.getSessionTimestamp());
        }

        setObject(new Object[]{isCompleted, isError, sessionTimestamp});

    }

    @Override
    public Message toProtobuf() {
        BackupMessages.RestoreStoppedMessage.Builder builder = BackupMessages.RestoreStoppedMessage.newBuilder();

        Object[] objs = super.getObjectArray();
        // Checks that index 2, the highest slot, exists; with a null or shorter array the builder
        // is left empty and a message with no fields set is built. A null element makes the
        // setter's unboxing throw NullPointerException.
        if (objs != null && objs.length > 2) {
            builder.setIsCompleted((Boolean) objs[COMPLETED_INDEX]);
            builder.setIsError((Boolean) objs[ERROR_INDEX]);
            builder.setSessionTimestamp((Long) objs[SESSION_TIMESTAMP_INDEX]);
        }

        // Only evaluated when the JVM runs with assertions enabled.
        assert builder.isInitialized();
        return builder.build();
    }
}
