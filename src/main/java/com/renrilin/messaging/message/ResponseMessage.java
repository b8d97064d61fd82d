/*
 * Base for responses. requestId links a response to its request. The request, the receiver, its
 * proxy target and a user context are transient and are restored from the session's MessageContext
 * for that id. fromBytes decodes a separate instance, copies requestId, lets fromObject copy the
 * rest, then loads the context and removes it from the session. DirectMessageQueue calls
 * loadMessageContext itself because in-process responses are never decoded.
 */
package com.renrilin.messaging.message;

import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.io.CompressUtility;
import com.renrilin.io.CompressUtilityWhitelist;
import com.renrilin.messaging.IMessageReceiver;
import com.renrilin.messaging.MessageContext;
import com.renrilin.messaging.Session;
import com.renrilin.protos.IProtobufSerializable;
import com.renrilin.protos.ProtoException;
import com.renrilin.utils.LangUtils;

public abstract class ResponseMessage extends Message implements IResponseMessage {

  private static final long serialVersionUID = 7115002442870644361L;

  protected long requestId;
  private transient IMessageReceiver messageReceiver;
  private transient Object messageReceiverProxyTarget;
  private transient Object context = null;
  private transient IRequestMessage request = null;

  public ResponseMessage() {
    super();
  }

  @Override
  public long getRequestId() {
    return requestId;
  }

  @Override
  public void setRequestId(long requestId) {
    this.requestId = requestId;
  }

  /**
   * Looks up the context by requestId, so requestId must already be set. With no session the
   * result is null and the fields stay unchanged.
   */
  public MessageContext loadMessageContext() {
    Session s = getSession();
    return loadMessageContext(s != null ? s.getMessageContext(requestId) : null);
  }

  protected MessageContext loadMessageContext(MessageContext ctx) {
    // A null context leaves the fields untouched rather than clearing them.
    if (ctx != null) {
      this.context = ctx.getContext();
      this.request = ctx.getRequest();
      this.messageReceiver = ctx.getMessageReceiver();
      this.messageReceiverProxyTarget = ctx.getMessageReceiverProxyTarget();
    }
    return ctx;
  }

  @Override
  public Object getContext() {
    return context;
  }

  @Override
  public IRequestMessage getRequest() {
    return request;
  }

  @Override
  public IMessageReceiver getMessageReceiver() {
    return messageReceiver;
  }

  @Override
  public Object getMessageReceiverProxyTarget() {
    return messageReceiverProxyTarget;
  }

  @Override
  public byte[] toBytes() {
    try {
      return CompressUtility.compressObject(this);
    } catch (Throwable e) {
      throw new DebugRuntimeException("Unable to serialize " + LangUtils.getClassShortName(getClass()) + ", " + e.getMessage(), e, new Object[] { this });
    }
  }

  @Override
  public void fromBytes(byte[] bytes) {
    try {
      Object o = CompressUtilityWhitelist.uncompressObject(bytes);
      IResponseMessage msg = (IResponseMessage) o;

      requestId = msg.getRequestId();
      this.fromObject(o);

      // Runs after requestId is copied, since the lookup is keyed by it. If no session is set yet,
      // nothing is loaded or removed.
      MessageContext ctx = loadMessageContext();
      if (ctx != null) {
        // Because the entry is removed, a later decode with the same requestId finds no context.
        getSession().removeMessageContext(requestId);
      }
    } catch (Throwable e) {
      throw new DebugRuntimeException("Unable to deserialize " + LangUtils.getClassShortName(getClass()) + ", " + e.getMessage(), e, new Object[] { this });
    }
  }

  public void fromProtobuf(com.google.protobuf.Message message, long requestId, MessageContext ctx) throws ProtoException {
    if (!(this instanceof IProtobufSerializable)) {
      throw new DebugRuntimeException("Not able to create " + LangUtils.getClassShortName(getClass()) + ", from Protobug message.  The class does not implement IProtobufSerializable");
    }
    this.requestId = requestId;
    // The caller supplies the context, and unlike fromBytes this path does not remove it from the
    // session.
    this.loadMessageContext(ctx);
    ((IProtobufSerializable) this).fromProtobuf(message);
  }

  public abstract void fromObject(Object o);
}
