package com.renrilin.messaging.message;

import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.IMessageReceiver;

/**
 * The request id matches the IRequestMessage this answers.
 */
public interface IResponseMessage extends IMessage {

  static final long serialVersionUID = 6088561577153208254L;

  /**
   * Returns the request identifier.
   *
   * @return the request identifier.
   */
  public long getRequestId();

  /**
   * Sets the request identifier.
   *
   * @param requestId the request identifier.
   */
  public void setRequestId(long requestId);

  /**
   * In ResponseMessage, the request, receiver and proxy target come from the session's
   * MessageContext for the id. They are null when none was found.
   */
  public IRequestMessage getRequest();

  public IMessageReceiver getMessageReceiver();

  public Object getMessageReceiverProxyTarget();

  /**
   * Returns the user-defined context.
   * 
   * @return the user-defined context
   */
  public Object getContext();
}
