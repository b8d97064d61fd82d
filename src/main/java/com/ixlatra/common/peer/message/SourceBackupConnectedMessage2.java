/*
 * Carries a source GUID and a target GUID for a peer backup setup step, and converts them to and
 * from the protobuf CommonMessages.SourceBackupConnectedMessage2. The toProtobuf method always
 * writes both fields. The fromProtobuf method copies only the fields the incoming message has, so
 * a round trip keeps both values. Byte encoding is done by the PeerMessage superclass through
 * toBytes.
 */
package com.ixlatra.common.peer.message;

import com.ixlatra.common.cpc.message.ICPCMessage;
import com.renrilin.peer.message.IPeerMessage;
import com.renrilin.peer.message.PeerMessage;
import com.renrilin.protos.CommonMessages;
import com.renrilin.protos.IProtobufSerializable;
import com.renrilin.protos.ProtoException;
import com.google.protobuf.Message;

public class SourceBackupConnectedMessage2 extends PeerMessage implements IPeerBackupSetupMessage,
        ICPCMessage, IPeerMessage, IProtobufSerializable {

    private static final long serialVersionUID = 507268613121238178L;

    private long sourceGuid;
    private long targetGuid;

    /**
     * Leaves both GUIDs at 0 until the setters or fromProtobuf fill them in.
     */
    public SourceBackupConnectedMessage2() {
        super();
    }

    public SourceBackupConnectedMessage2(long sourceGuid, long targetGuid) {
        super();
        this.sourceGuid = sourceGuid;
        this.targetGuid = targetGuid;
    }

    public long getSourceGuid() {
        return sourceGuid;
    }

    public void setSourceGuid(long sourceGuid) {
        this.sourceGuid = sourceGuid;
    }

    public long getTargetGuid() {
        return targetGuid;
    }

    public void setTargetGuid(long targetGuid) {
        this.targetGuid = targetGuid;
    }

    /**
     * Returns the class's serialVersionUID constant, so every instance reports the same id.
     */
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public byte[] toBytes() {
        return super.toBytes();
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("SourceBackupConnectedMessage[");
        buffer.append(", super=" + super.toString());
        buffer.append("]");
        return buffer.toString();
    }

    /*
     * Protos
     */

    @Override
    public void fromProtobuf(Message message) throws ProtoException {
        // Rejects null and any other protobuf type before the cast below, so a ClassCastException
        // can't occur here.
        if (message == null || !(message instanceof CommonMessages.SourceBackupConnectedMessage2)) {
            throw new ProtoException("Could not deserialize " + this.getClass().getName()
                    + ". The incoming protobuf message is invalid.");
        }

        CommonMessages.SourceBackupConnectedMessage2 protoMessage = (CommonMessages.SourceBackupConnectedMessage2) message;

        // A field missing from the message leaves the current value unchanged, which is 0 on a new
        // instance.
        if (protoMessage.hasSourceGuid()) {
            sourceGuid = protoMessage.getSourceGuid();
        }
        if (protoMessage.hasTargetGuid()) {
            targetGuid = protoMessage.getTargetGuid();
        }
    }

    @Override
    public Message toProtobuf() {
        CommonMessages.SourceBackupConnectedMessage2.Builder builder = CommonMessages.SourceBackupConnectedMessage2.newBuilder();

        // Both fields are always set, even when they are 0, so hasSourceGuid and hasTargetGuid are
        // true after a round trip.
        builder.setSourceGuid(sourceGuid);
        builder.setTargetGuid(targetGuid);

        // This check only runs when the JVM has assertions enabled.
        assert (builder.isInitialized());

        return builder.build();
    }
}
