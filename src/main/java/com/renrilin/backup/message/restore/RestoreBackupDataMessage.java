/*
 * Server message carrying restore block data. It reuses ABackupDataMessage's byte form and maps it
 * onto a protobuf message with separate block header and block data fields. toProtobuf splits the
 * serialized bytes at the cipher-dependent header size, and fromProtobuf joins the two parts back
 * in header-then-data order and hands them to the base parser.
 */
package com.renrilin.backup.message.restore;

import com.renrilin.backup.message.IBackupServerMessage;
import com.renrilin.backup.message.backup.ABackupDataMessage;
import com.renrilin.backup.save.BackupData;
import com.renrilin.protos.BackupMessages;
import com.renrilin.protos.IProtobufSerializable;
import com.renrilin.protos.ProtoException;
import com.renrilin.utils.ByteArray;
import com.google.protobuf.ByteString;
import com.google.protobuf.Message;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public final class RestoreBackupDataMessage extends ABackupDataMessage implements IBackupServerMessage,
        IProtobufSerializable {
    private static final long serialVersionUID = -2987724302219335224L;

    public RestoreBackupDataMessage() {
    }

    public RestoreBackupDataMessage(BackupData backupData) {
        super(backupData);
    }

    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public void fromProtobuf(Message message) throws ProtoException {
        if (message == null || !(message instanceof BackupMessages.RestoreBackupDataMessage)) {
            throw new ProtoException("Could not deserialize " + getClass().getName()
                    + ". The incoming protobuf message is invalid.");
        }
        BackupMessages.RestoreBackupDataMessage protoMessage = (BackupMessages.RestoreBackupDataMessage)message;
        // The buffer holds both parts exactly, header first, so the base parser sees the same byte
        // order that toBytes produced.
        ByteBuffer complete = ByteBuffer.allocate(protoMessage.getBlockHeader().size()
                + protoMessage.getBlockData().size());
        complete.put(ByteBuffer.wrap(protoMessage.getBlockHeader().toByteArray()));
        complete.put(ByteBuffer.wrap(protoMessage.getBlockData().toByteArray()));
        ((Buffer)complete).flip();
        // complete was flipped above, so the base parser reads from position 0 up to the joined
        // length; without the flip it would find nothing left to read.
        super.fromBytes(complete);
    }

    @Override
    public Message toProtobuf() {
        BackupMessages.RestoreBackupDataMessage.Builder builder = BackupMessages.RestoreBackupDataMessage.newBuilder();
        // Create a ByteArray wrapper to simplify dividing the serialized bytes into
        // the block header and block data.
        ByteArray completeArray = ByteArray.wrap(super.toBytes());
        // The split point depends on the cipher, so getCipher must describe the same data that
        // toBytes serialized.
        int headerSize = ABackupDataMessage.getMessageHeaderSize(super.getCipher());
        ByteString header = ByteString.copyFrom(completeArray.subArray(0, headerSize));
        // The body takes the rest: for example, 1000 serialized bytes with a 40-byte header give a
        // 40-byte header and a 960-byte body starting at offset 40.
        ByteString body = ByteString.copyFrom(completeArray.subArray(headerSize, completeArray.length() - headerSize));

        builder.setBlockHeader(header);
        builder.setBlockData(body);

        // Sanity check the math.
        assert (header.size() + body.size()) == completeArray.length();
        assert builder.isInitialized();
        return builder.build();
    }
}
