/*
 * Carries a version and a minimum version in two encodings that keep the same order, version
 * first. The first is a fixed 16-byte ByteBuffer layout, big-endian by default, used by toBytes
 * and fromBytes. The second is the protobuf CommonMessages.VersionMessage, used by toProtobuf and
 * fromProtobuf.
 */
package com.ixlatra.common.peer.message;

import com.ixlatra.common.cpc.message.ICPCMessage;
import com.renrilin.messaging.message.Message;
import com.renrilin.protos.CommonMessages;
import com.renrilin.protos.IProtobufSerializable;
import com.renrilin.protos.ProtoException;

import java.nio.ByteBuffer;

public class VersionMessage extends Message implements ITargetMessage, ICPCMessage,
        IVersionMessage, IProtobufSerializable {
    private static final long serialVersionUID = 6256775352997739796L;
    private long version;
    private long minimumVersion;

    public VersionMessage() {
        super();
    }

    /**
     * The build argument is stored as the version.
     */
    public VersionMessage(long build, long minimumVersion) {
        super();
        this.version = build;
        this.minimumVersion = minimumVersion;
    }

    @Override
    public long getVersion() {
        return version;
    }

    @Override
    public long getMinimumVersion() {
        return minimumVersion;
    }

    @Override
    public byte[] toBytes() {
        ByteBuffer buf = ByteBuffer.allocate(2 * Long.SIZE / Byte.SIZE); // 2*64 bits = 16 bytes
        buf.putLong(version);
        buf.putLong(minimumVersion);
        // The two putLong calls fill the whole 16-byte backing array, so it is returned as is.
        return buf.array();
    }

    @Override
    public void fromBytes(byte[] bytes) {
        // Reads the first 16 bytes and ignores any extra bytes; an array shorter than 16 bytes
        // makes getLong throw BufferUnderflowException.
        ByteBuffer buf = ByteBuffer.wrap(bytes);
        version = buf.getLong();
        minimumVersion = buf.getLong();
    }

    public long getRemoteId() {
        return serialVersionUID;
    }

    /*
     * Protos
     */

    public com.google.protobuf.Message toProtobuf() {
        CommonMessages.VersionMessage.Builder builder = CommonMessages.VersionMessage.newBuilder();
        builder.setVersion(version);
        builder.setMinimumVersion(minimumVersion);
        assert (builder.isInitialized());
        return builder.build();
    }

    public void fromProtobuf(com.google.protobuf.Message message) throws ProtoException {
        // Rejects null and any other protobuf type before the cast.
        if (message == null || !(message instanceof CommonMessages.VersionMessage)) {
            throw new ProtoException("Could not deserialize " + this.getClass().getName()
                    + ". The incoming protobuf message is invalid.");
        }
        CommonMessages.VersionMessage messageVersionMessage = (CommonMessages.VersionMessage) message;
        // Fields missing from the message keep their current values.
        if (messageVersionMessage.hasVersion()) {
            version = messageVersionMessage.getVersion();
        }
        if (messageVersionMessage.hasMinimumVersion()) {
            minimumVersion = messageVersionMessage.getMinimumVersion();
        }
    }
}
