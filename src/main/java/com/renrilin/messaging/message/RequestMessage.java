/*
 * Base for requests. Each instance takes a new id from UniqueId when constructed, and reply stamps
 * that id on the response so the two can be matched. Encoding compresses the whole object.
 * Decoding uncompresses a separate instance, copies its requestId, and leaves the remaining fields
 * to the subclass's fromObject.
 */
package com.renrilin.messaging.message;

import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.io.CompressUtility;
import com.renrilin.io.CompressUtilityWhitelist;
import com.renrilin.messaging.MessageException;
import com.renrilin.protos.IProtobufSerializable;
import com.renrilin.protos.ProtoException;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.UniqueId;

public abstract class RequestMessage extends Message implements IRequestMessage {

  private static final long serialVersionUID = 7951828946108840925L;

  private long requestId;

  public RequestMessage() {
    super();
    requestId = UniqueId.generateId();
  }

  @Override
  public long getRequestId() {
    return requestId;
  }

  public void setRequestId(long requestId) {
    this.requestId = requestId;
  }

  @Override
  public void reply(IResponseMessage msg) throws MessageException {
    msg.setRequestId(requestId);
    super.reply(msg);
  }

  @Override
  public final byte[] toBytes() {
    try {
      return CompressUtility.compressObject(this);
    } catch (Throwable e) {
      throw new DebugRuntimeException("Unable to serialize " + LangUtils.getClassShortName(getClass()) + ", " + e.getMessage(), e, new Object[] { this });
    }
  }

  /**
   * Final, so subclasses shape decoding only through fromObject.
   */
  @Override
  public final void fromBytes(byte[] bytes) {
    try {
      Object o = CompressUtilityWhitelist.uncompressObject(bytes);
      // A payload of another type fails this cast and is rethrown as DebugRuntimeException.
      RequestMessage msg = (RequestMessage) o;

      requestId = msg.getRequestId();
      fromObject(o);
    } catch (Throwable e) {
      throw new DebugRuntimeException("Unable to deserialize " + LangUtils.getClassShortName(getClass()) + ", " + e.getMessage(), e, new Object[] { this });
    }

  }

  public void fromProtobuf(com.google.protobuf.Message message, long requestId) throws ProtoException {
    if (!(this instanceof IProtobufSerializable)) {
      throw new DebugRuntimeException("Not able to create " + LangUtils.getClassShortName(getClass()) + ", from Protobug message.  The class does not implement IProtobufSerializable");
    }
    // The caller's id replaces the one generated at construction, as in fromBytes.
    this.requestId = requestId;
    ((IProtobufSerializable) this).fromProtobuf(message);
  }

  /**
   * Must copy the subclass's fields from the decoded instance o into this object.
   */
  public abstract void fromObject(Object o);
}
