package com.renrilin.messaging;

import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.messaging.message.IRequestMessage;
import com.renrilin.messaging.message.RequestMessage;
import com.renrilin.messaging.message.ResponseMessage;
import com.renrilin.protomover.ProtomoverMessageOptionsHelper;
import com.renrilin.protos.IProtobufSerializable;
import com.renrilin.protos.MessageIdMap;
import com.renrilin.protos.ProtomoverOptions;
import com.renrilin.utils.UniqueId;
import com.google.protobuf.Message;

import java.util.ArrayList;

/**
 * The ProtoFactory class is used to wrap and define IProtobufSerializable
 * objects in a {@link ProtoWrapper} object
 */
public class ProtoFactory {

	/**
	 * Wraps an inner message with relevant headers and adds a request id. Use
	 * {@link ProtoFactory#WrapMessage(Message)} if the inner message does not
	 * require a request id. Request id's are used primarily for requests and
	 * their responses.
	 * 
	 * @param innerMessage
	 * @param requestId
	 * @return the wrapped message
	 */
	public static ProtoWrapper WrapMessage(Message innerMessage, long requestId) {
		ProtoWrapper wrapper = ProtoFactory.WrapMessage(innerMessage);
		if ((wrapper instanceof RequestProtoWrapper) || (wrapper instanceof ResponseProtoWrapper)) {
			wrapper.setRequestId(requestId);
		}
		return wrapper;
	}

	/**
	 * The wrapper kind and header flags come from the proto's ProtoMover message options. Throws
	 * DebugRuntimeException if the options mark the message as both request and response. Requests
	 * get a new id; responses keep whatever id the inner message carries.
	 */
	public static ProtoWrapper WrapMessage(Message innerMessage) {
		ProtomoverOptions.ProtoMoverMessageOptions messageOptions = ProtomoverMessageOptionsHelper
				.getMessageOptions(innerMessage);

		ArrayList<String> errors = validateMessageOptions(innerMessage, messageOptions);

		if (!errors.isEmpty()) {
			String validationError = ProtoFactory.buildValidationError(errors);
			throw new DebugRuntimeException(validationError);
		}

		ProtoWrapper p;
		// is_request is checked first, but validation has already rejected messages that set both
		// flags.
		if (messageOptions.getIsRequest()) {
			p = new RequestProtoWrapper(messageOptions);
		} else if (messageOptions.getIsResponse()) {
			p = new ResponseProtoWrapper(messageOptions);
		} else {
			p = new ProtoWrapper(messageOptions);
		}
		// Must come before setRequestId, which rebuilds this inner message and throws if it is
		// null.
		p.setMessage(innerMessage);

		// Request messages get a newly generated request id.
		if (p instanceof RequestProtoWrapper) {
			p.setRequestId(UniqueId.generateId());
		}

		p.setHighPriority(p.getMessageOptions().getHighPriority());

		// options retrieved from explicit generator options
		p.getMessageHeader().setMessageId((short)p.getMessageOptions().getMessageUid());
		p.getMessageHeader().setCompressionOption(p.getMessageOptions().getCompress());
		p.getMessageHeader().setEncryptionOption(p.getMessageOptions().getEncrypt());
		p.getMessageHeader().setMACOption(p.getMessageOptions().getUseMac());

		p.getMessageHeader().setNonceOption(p.getMessageOptions().getUseNonce());
		p.setHighPriority(p.getMessageOptions().getHighPriority());

		// options that are not exposed as explicit options.
		p.getMessageHeader().setECCOption(false);

		return p;
	}

	/**
	 * Collects every broken rule so the error lists them all. The only rule checked is that
	 * is_request and is_response are not both set.
	 */
	private static ArrayList<String> validateMessageOptions(Message innerMessage,
			ProtomoverOptions.ProtoMoverMessageOptions options) {

		String className = innerMessage.getClass().getName();
		ArrayList<String> list = new ArrayList<String>();
		if (options.getIsRequest() && options.getIsResponse()) {
			String rule = className
					+ " is not valid. The message is defined with both is_request and is_response == true.";
			list.add(rule);
		}

		return list;
	}

	/**
	 * An empty list gives an empty string. Otherwise the result is a header line followed by one
	 * rule per line, using the platform line separator.
	 */
	private static String buildValidationError(ArrayList<String> brokenRules) {

		String message = "";
		if (brokenRules.size() == 0) {
			message = "";
		} else {
			String eol = System.getProperty("line.separator");
			StringBuffer b = new StringBuffer();
			b.append("The following conditions were not satisfied:" + eol);
			for (String rule : brokenRules) {
				b.append(rule + eol);
			}
			message = b.toString();
		}
		return message;
	}

	/**
	 * Returns true if there is a legacy equivalent object available for this
	 * protobuf type.
	 * 
	 * @param protoMessage ProtoWrapper to be converted into a legacy object
	 * @return true if this proto has has a legacy equivalent.
	 */
	public static boolean hasLegacyEquivalent(ProtoWrapper protoMessage) {
		return (protoMessage != null) && (protoMessage.getMessage() != null)
				&& MessageIdMap.hasLegacyTypeNameForProto(protoMessage.getMessage().getClass());
	}

	/**
	 * Returns true if there is a protobuf equivalent type available for this
	 * legacy object. Just checks the class, it could be another legacy object
	 * that is being used internally that doesn't have a corresponding protobuf
	 * with the same exact class type.
	 * 
	 * @param message obejct to be converted into a protobuf wrapper object
	 * @return true if the protoMessageType has a legacy equivalent.
	 */
	public static boolean hasProtoEquivalent(IProtobufSerializable message) {
		return message == null ? false : MessageIdMap.hasProtoForLegacyTypeName(message.getClass().getCanonicalName());
	}

	/**
	 * Converts objects with legacy equivalents into ProtoWrapper equivalents.
	 * 
	 * @param message
	 * @return ProtoWrapper wrapping the protobuf form of the message; throws
	 *         DebugRuntimeException if there is no proto equivalent.
	 */
	public static ProtoWrapper convertToProtoMessage(IProtobufSerializable message) {
		if (!ProtoFactory.hasProtoEquivalent(message)) {
			String msg = String.valueOf(message.getClass()) + " does not have a proto equivalent.";
			throw new DebugRuntimeException(msg);
		}

		long requestId = 0;
		if (message instanceof RequestMessage) {
			requestId = ((RequestMessage)message).getRequestId();
		} else if (message instanceof ResponseMessage) {
			requestId = ((ResponseMessage)message).getRequestId();
		}

		return WrapMessage(message.toProtobuf(), requestId);
	}

	/**
	 * Converts a protoWrapper message and wrapped message into a legacy
	 * equivalent.
	 * 
	 * @param protoWrapper to convert to legacy
	 *            format.
	 * @return IMessage with the underlying data from the protoWrapper
	 *         converted into the appropriate legacy type.
	 */
	public static IMessage convertToLegacy(ProtoWrapper protoWrapper) {
		IMessage convertedLegacy = null;
		if (!ProtoFactory.hasLegacyEquivalent(protoWrapper)) {
			String msg = String.valueOf(protoWrapper.getMessage() != null ? protoWrapper.getMessage().getClass()
					: protoWrapper.getClass())
					+ " does not have a legacy equivalent.";
			throw new DebugRuntimeException(msg);
		}

		try {
			Class<?> protoClass = protoWrapper.getMessage().getClass();
			String legacyClassName = MessageIdMap.getLegacyTypeNameForProto(protoClass);

			Class<?> legacyClass = Class.forName(legacyClassName);
			IProtobufSerializable legacyMessage = (IProtobufSerializable)legacyClass.newInstance();

			// Keep the session the message was received on.
			((IMessage)legacyMessage).setSession(protoWrapper.getSession());

			if ((protoWrapper instanceof RequestProtoWrapper) && (legacyMessage instanceof RequestMessage)) {
				RequestMessage msg = (RequestMessage)legacyMessage;
				msg.fromProtobuf(protoWrapper.getMessage(), ((RequestProtoWrapper)protoWrapper).getRequestId());
			} else if ((protoWrapper instanceof ResponseProtoWrapper) && (legacyMessage instanceof ResponseMessage)) {
				ResponseMessage msg = (ResponseMessage)legacyMessage;
				MessageContext ctx = rebuildMessageContext((ResponseProtoWrapper)protoWrapper);
				msg.fromProtobuf(protoWrapper.getMessage(), ((ResponseProtoWrapper)protoWrapper).getRequestId(), ctx);
			} else {
				legacyMessage.fromProtobuf(protoWrapper.getMessage());
			}

			convertedLegacy = (IMessage)legacyMessage;
		} catch (Exception e) {
			String msg = "Could not create an instance of :" + String.valueOf(protoWrapper.getMessage().getClass());
			throw new DebugRuntimeException(msg, e);
		}
		return convertedLegacy;
	}

	/**
	 * Recreates the MessageContext of the original request from the response
	 * wrapper: the request, the message receiver (or else the receiver proxy
	 * target) and the context object.
	 * 
	 * @param wrapper
	 * @return MessageContext used to wrap the response contained within the proto
	 *         wrappers
	 */
	private static MessageContext rebuildMessageContext(ResponseProtoWrapper wrapper) {
		IRequestMessage r = wrapper.getRequest();
		Object intendedTarget;
		if (wrapper.getMessageReceiver() != null) {
			intendedTarget = wrapper.getMessageReceiver();
		} else {
			intendedTarget = wrapper.getMessageReceiverProxyTarget();
		}
		Object context = wrapper.getContext();

		return new MessageContext(r, intendedTarget, context);
	}

}
