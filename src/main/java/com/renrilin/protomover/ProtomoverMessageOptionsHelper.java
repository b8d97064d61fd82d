/*
 * Reads the protomover custom option from the descriptor options of a protobuf message's type,
 * returning null for a null message.
 */
package com.renrilin.protomover;

import com.renrilin.protos.ProtomoverOptions;
import com.google.protobuf.DescriptorProtos;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;

public class ProtomoverMessageOptionsHelper {

    public static ProtomoverOptions.ProtoMoverMessageOptions getMessageOptions(Message message) {
        if (message == null) {
            return null;
        }

        // The options are re-parsed with a registry holding the extension so it comes back as a
        // typed value rather than an unknown field; a new registry is built on each call.
        ExtensionRegistry registry = ExtensionRegistry.newInstance();
        registry.add(ProtomoverOptions.protomoverMessageOptions);

        try {
            DescriptorProtos.MessageOptions baseOptions = DescriptorProtos.MessageOptions.parseFrom(message
                .getDescriptorForType().getOptions().toByteArray(), registry);
            return baseOptions.getExtension(ProtomoverOptions.protomoverMessageOptions);
        } catch (InvalidProtocolBufferException e) {
            // The original exception is not attached as cause; only its message is kept.
            throw new RuntimeException("Could not retrieve ProtomoverOptions for the given message. "
                + "The given message instance is not valid. (" + e.getMessage() + ")");
        }
    }

}
