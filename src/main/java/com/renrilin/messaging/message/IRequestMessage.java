package com.renrilin.messaging.message;

import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.MessageException;

/**
 * A request whose id is copied onto its response by reply, so the sender can pair the two.
 */
public interface IRequestMessage extends IMessage {

  static final long serialVersionUID = 6088561577153208253L;

  /**
   * Returns the request identifier.
   *
   * @return the request identifier.
   */
  public long getRequestId();

  /**
   * Reply to this message. The reply message is sent on the same session as the request message.
   *
   * @param response the response message.
   * @exception MessageException if the messaging session has a problem.
   */
  public void reply(IResponseMessage response) throws MessageException;

}
