package com.renrilin.protos;

import com.google.protobuf.Message;

/**
 * A Java object that has a protobuf form. Session.sendMessage sends such an object as its proto
 * (ProtoFactory.convertToProtoMessage) and ProtoFactory.convertToLegacy reads a received proto back
 * into a new instance.
 */
public interface IProtobufSerializable {

	Message toProtobuf();

	void fromProtobuf(Message message) throws ProtoException;
}
