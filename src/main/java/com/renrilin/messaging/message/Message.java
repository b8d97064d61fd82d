/*
 * Base for messages. It keeps the session a message arrived on or is sent through, sends replies
 * over that session, and by default encodes the whole object with TinySerializer. Subclasses
 * override toBytes, fromBytes or length to change this.
 */
package com.renrilin.messaging.message;

import com.renrilin.io.TinySerializer;
import com.renrilin.logging.Logger;
import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.MessageException;
import com.renrilin.messaging.Session;

public abstract class Message implements IMessage {
  private static final long serialVersionUID = 3413645989100861846L;
  private static final Logger log = Logger.getLogger(Message.class.getName());
  /**
   * Transient, so Java serialization leaves it out.
   */
  private transient Session session;

  public Message() {
    super();
  }

  @Override
  public Session getSession() {
    return session;
  }

  @Override
  public void setSession(Session session) {
    this.session = session;
  }

  /**
   * Fails with MessageException instead of sending when no session is set or the session is
   * closed.
   */
  public void reply(IMessage replyMessage) throws MessageException {
    Session s = getSession();
    if (s == null) {
      throw new MessageException("Session is null");
    }
    if (s.isClosed()) {
      throw new MessageException("Session closed");
    }
    s.sendMessage(replyMessage);
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.renrilin.messaging.IMessage#toBytes()
   */
  @Override
  public byte[] toBytes() {
    byte[] bs;
    try {
      bs = TinySerializer.toByteArray(this);
    } catch (Exception e) {
      // Encoding failures are logged and turned into a null result, while fromBytes throws on
      // failure.
      log.info("Exception in toBytes() in " + this + ", " + e, e);
      bs = null;
    }
    return bs;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.renrilin.messaging.IMessage#fromBytes(byte[])
   */
  @Override
  public void fromBytes(byte[] bytes) {
    try {
      TinySerializer.fromByteArray(this, bytes);
    } catch (Exception e) {
      log.info("Exception in fromBytes() in " + this + ", " + e, e);
      throw new IllegalArgumentException("Cannot decode message bytes in " + this, e);
    }
  }

  /**
   * DirectMessageQueue adds this value to its byte total, so a message that keeps 0 never counts
   * toward that queue's limit.
   */
  @Override
  public int length() {
    return 0;
  }

  @Override
  public String toString() {
    StringBuffer buffer = new StringBuffer();
    buffer.append(getClass().getSimpleName()).append("[");
    if (session != null) {
      buffer.append(session.getSessionId());
    }
    buffer.append("] ");
    return buffer.toString();
  }
}
