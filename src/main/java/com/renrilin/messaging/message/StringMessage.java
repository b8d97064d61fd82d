/*
 * Message whose payload is one String, sent as UTF-8 bytes through Utf8, with helpers that read it
 * as a number.
 */
package com.renrilin.messaging.message;

import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Utf8;

public abstract class StringMessage extends Message {

  private static final long serialVersionUID = -6653233632822042046L;

  private String value;

  public StringMessage() {
    super();
  }

  public StringMessage(String val) {
    super();
    value = val;
  }

  public String getValue() {
    return value;
  }

  public void setValue(String value) {
    this.value = value;
  }

  protected int toInt() {
    // Returns 0 when LangUtils.hasValue rejects the value; other non-numeric text throws
    // NumberFormatException.
    return LangUtils.hasValue(value) ? Integer.parseInt(value) : 0;
  }

  protected long toLong() {
    return LangUtils.hasValue(value) ? Long.parseLong(value) : 0;
  }

  @Override
  public byte[] toBytes() {
    return Utf8.getBytes(value);
  }

  @Override
  public void fromBytes(byte[] bytes) {
    value = Utf8.newString(bytes);
  }

  @Override
  public String toString() {
    // Appends the value after the base form, so a value of "7" gives ClassName[sessionId] 7.
    return super.toString() + value;
  }
}
