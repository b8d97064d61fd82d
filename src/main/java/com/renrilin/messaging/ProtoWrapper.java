package com.renrilin.messaging;

import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.io.CompressUtility;
import com.renrilin.io.CompressionIOException;
import com.renrilin.logging.Logger;
import com.renrilin.protomover.MessageHeader;
import com.renrilin.protos.ProtomoverOptions;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;

import java.lang.reflect.Method;

/**
 * The Protowrapper class envelopes an protobuf type request and response
 * messages. <br>
 * This class is used to persist all information needed to process request and
 * response messages through in-process or network layers. All attributes
 * relevant to a message of any protobuf type is enveloped inside this class.
 */
public class ProtoWrapper implements IMessage {

	public static final short REMOTE_ID = 2495;
	static final long serialVersionUID = -3222601530960049729L;
	private final static Logger log = Logger.getLogger(Message.class.getName());

	private boolean highPriority;
	private Session session;
	private ProtomoverOptions.ProtoMoverMessageOptions messageOptions;
	private com.google.protobuf.Message message;
	private MessageHeader messageHeader;

	/**
	 * Every wrapper starts with a fresh outgoing header in the new format; setMessageHeader can
	 * replace it.
	 */
	protected ProtoWrapper() {
		boolean useOldHeaderFormat = false;
		this.messageHeader = MessageHeader.headerForOutgoingMessage(useOldHeaderFormat);
	}

	// The constructor is protected so that the ProtoFactory class must be used
	// to create ProtoWrapper child classes
	protected ProtoWrapper(ProtomoverOptions.ProtoMoverMessageOptions messageOptions) {
		this();
		this.setMessageOptions(messageOptions);
	}

	@Override
	public long getRemoteId() {
		// The remote id is the header's message id, which ProtoFactory sets from the message uid.
		return this.messageHeader == null ? 0 : this.messageHeader.getMessageId();
	}

	public void setHighPriority(boolean highPriority) {
		this.highPriority = highPriority;
	}

	public boolean getHighPriority() {
		return this.highPriority;
	}

	/**
	 * Options are set only by the options constructor; the no-arg constructor leaves them null.
	 * The asserts check this only when assertions are enabled.
	 */
	public boolean getIsRequest() {
		assert this.messageOptions != null;
		return this.messageOptions.getIsRequest();
	}

	public boolean getIsResponse() {
		assert this.messageOptions != null;
		return this.messageOptions.getIsResponse();
	}

	public ProtomoverOptions.CompressionType getCompressionType() {
		assert this.messageOptions != null;
		return this.messageOptions.getCompressionType();
	}

	/**
	 * A missing or failing getRequestId on the inner message gives 0. A null inner message throws
	 * NullPointerException before the try.
	 */
	public long getRequestId() {

		long result;

		// use reflection to get the request id because
		// we allow request ids to be nullable so there may
		// not be a getRequestId method on the underlying
		// instance.
		Class<?> innerMessage = this.getMessage().getClass();
		try {
			Method m = innerMessage.getMethod("getRequestId", (Class[])null);
			Long lng = (Long)m.invoke(this.getMessage(), (Object[])null);
			result = lng;
		} catch (Exception e) {
			System.out.println("could not getRequestId dynamically!");
			result = 0;
		}

		return result;
	}


	/**
	 * Protobuf messages are immutable, so the id is set on a builder copy and the rebuilt message
	 * replaces the inner one. A message type without setRequestId(long) only logs a warning and
	 * keeps the old message.
	 */
	protected void setRequestId(long requestId) {
		if (!((this instanceof RequestProtoWrapper) || (this instanceof ResponseProtoWrapper))) {
			throw new DebugRuntimeException(
					"Could not set the request ID. The message is not a request or response message");
		}

		if (this.getMessage() == null) {
			throw new DebugRuntimeException("Could not set the request ID. The underlying message is null.");
		}

		Message.Builder myBuilder = this.getMessage().toBuilder();

		try {
			Method mSetRequestId = myBuilder.getClass().getMethod("setRequestId", new Class[] {Long.TYPE});

			if (mSetRequestId != null) {
				mSetRequestId.invoke(myBuilder, new Long(requestId));
				Method buildMethod = myBuilder.getClass().getMethod("build", (Class[])null);
				Object finalMessage = buildMethod.invoke(myBuilder, (Object[])null);
				setMessage((Message)finalMessage);
			}
		} catch (Exception e) {
			log.warn("Could not setRequestId on the message with requestId: " + requestId);
		}

	}

	@Override
	public Session getSession() {
		return this.session;
	}

	/*
	 * @see
	 * com.renrilin.messaging.IMessage#setSession(com.renrilin.messaging.Session)
	 */
	@Override
	public void setSession(Session messageSession) {
		this.session = messageSession;

	}

	private void setMessageOptions(ProtomoverOptions.ProtoMoverMessageOptions messageOptions) {
		this.messageOptions = messageOptions;
	}

	public ProtomoverOptions.ProtoMoverMessageOptions getMessageOptions() {
		return this.messageOptions;
	}

	public com.google.protobuf.Message getMessage() {
		return this.message;
	}


	public void setMessage(Message message) {
		this.message = message;
	}


	public MessageHeader getMessageHeader() {
		return this.messageHeader;
	}

	public void setMessageHeader(MessageHeader newHeader) {
		this.messageHeader = newHeader;
	}

	/**
	 * Serializes the proto object and then compresses the bytes based on
	 * the compression scheme in the header.
	 */
	@Override
	public byte[] toBytes() {

		byte[] result = null;
		if (this.message == null) {
			result = null;
		} else {
			// The underlying Message object is responsible for serializing itself.
			result = this.message.toByteArray();

			if (result != null && this.getMessageHeader().getCompressionOption()) {
				if (this.getMessageOptions().getCompressionType() != ProtomoverOptions.CompressionType.GZIP) {
					log.info("Warning : only GZIP compression is currently supported. Using GZIP");
				}
				try {
					int len = result.length;
					result = CompressUtility.compress(result);
					// GZIP adds about 18 bytes of framing, so short messages often grow.
					if (len <= result.length) {
						log.info(
								"Warning : Compressed message is larger than original message. You may want to disable compression for the message : "
										+ this.getMessage().getClass().getCanonicalName());
					}
				} catch (CompressionIOException e) {
					log.warn("unable to compress message.");
				}
			}
		}

		return result;
	}


	/**
	 * Decompresses the serialized bytes based on the header compression option
	 * then loads the message object.
	 */
	@Override
	public void fromBytes(byte[] buf) {

		if (buf == null) {
			this.message = null;
		} else {
			try {
				if (this.getMessageHeader().getCompressionOption()) {
					// unwrap the data
					try {
						buf = CompressUtility.uncompress(buf);
					} catch (CompressionIOException e) {
						throw new DebugRuntimeException("Unable to decompress message.");
					}
				}

				this.message = this.message.newBuilderForType().mergeFrom(buf).build();

			} catch (InvalidProtocolBufferException e) {
				log.warn("Could not build protobuf type with protoId : " + this.getRemoteId());
				e.printStackTrace();
				throw new DebugRuntimeException("Unable to parse message.");
			}
		}
	}

	/**
	 * Get message length in bytes.
	 */
	@Override
	public int length() {
		return toBytes().length;
	}


}
