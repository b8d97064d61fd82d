package com.renrilin.messaging;

import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.logging.Logger;
import com.renrilin.messaging.message.IRequestMessage;
import com.renrilin.messaging.message.IResponseMessage;
import com.renrilin.protos.ProtomoverOptions;
import com.renrilin.utils.LangUtils;
import com.google.protobuf.Message;

/**
 * Wraps an IResponseMessage-implementing, serializable protobuf message.
 */
public class ResponseProtoWrapper extends ProtoWrapper implements IResponseMessage {

    private static final long serialVersionUID = 7428002446430644361L;

    private static final Logger log = Logger.getLogger(Message.class.getName());

    public static final short REMOTE_ID = 10377;

    // Loaded from the session's MessageContext for the matching requestId when the response is deserialized.
    private transient Object context = null;
    /**
     * Transient because these are local objects. They are filled only from the local session,
     * never from the received bytes.
     */
    private transient IRequestMessage request = null;
    private transient IMessageReceiver messageReceiver;
    private transient Object messageReceiverProxyTarget;

    protected ResponseProtoWrapper(ProtomoverOptions.ProtoMoverMessageOptions protoMessageOptions) {
        super(protoMessageOptions);
    }

    @Override
    public void fromBytes(byte[] inBytes) {
        // The parent must deserialize first, because the context lookup below needs the request id
        // that it reads from the bytes.
        try {
            super.fromBytes(inBytes);
            // Eagerly look up the message context and, if successful, grant access to it.
            MessageContext messageContext = loadMessageContext();
            if (messageContext != null) {
                // Once the context has been loaded, remove it from the session.
                getSession().removeMessageContext(getRequestId());
            }
        } catch (Throwable e) {
            // Any failure, including one from the context lookup, is rethrown unchecked with the
            // short class name and the cause.
            throw new DebugRuntimeException("Unable to deserialize " + LangUtils.getClassShortName(getClass()) + ", " + e.getMessage(), e, this);
        }
    }

    /**
     * Checks the session for the MessageContext of this response's requestId and, if it is there, copies its
     * values into this message and returns it to the caller.
     *
     * @return The local MessageContext, or null
     */
    protected MessageContext loadMessageContext() {
        MessageContext returnVal = getSession().getMessageContext(getRequestId());
        if (returnVal != null) {
            context = returnVal.getContext();
            request = returnVal.getRequest();
            messageReceiver = returnVal.getMessageReceiver();
            messageReceiverProxyTarget = returnVal.getMessageReceiverProxyTarget();
        } else {
            log.info("Could not load the message context for requestId: " + getRequestId());
        }
        return returnVal;
    }

    public Object getContext() {
        return context;
    }

    public IRequestMessage getRequest() {
        return request;
    }

    public IMessageReceiver getMessageReceiver() {
        return messageReceiver;
    }

    public Object getMessageReceiverProxyTarget() {
        return messageReceiverProxyTarget;
    }

    public void setRequestId(long requestId) {
        super.setRequestId(requestId);
    }
}
