package com.renrilin.messaging.message;

/**
 * A message whose type is all it says; it has no payload.
 */
public abstract class EmptyMessage extends Message {

  private static final long serialVersionUID = -2370542378386264361L;

  private static final byte[] EMPTY = new byte[0];

  public EmptyMessage() {
    super();
  }

  @Override
  public byte[] toBytes() {
    return EMPTY;
  }

  @Override
  public void fromBytes(byte[] bytes) {
    // nothing to read
  }
}
