/*
 * StringMessage whose value holds fields joined by "|". arrayToString builds the value and
 * getTokenizer splits it. Each protected getter consumes the next token, returning 0 or false when
 * the tokens run out or LangUtils.hasValue rejects the token.
 */
package com.renrilin.messaging.message;

import com.renrilin.utils.LangUtils;

import java.util.StringTokenizer;

public abstract class TokenMessage extends StringMessage {

  private static final long serialVersionUID = -4167895879452297415L;

  public static final String DELIM = "|";

  public TokenMessage() {
    super();
  }

  public TokenMessage(String value) {
    super(value);
  }

  public TokenMessage(Object[] values) {
    super(arrayToString(values));
  }

  /**
   * Getters must be called in the order the fields were joined, since each one reads exactly one
   * token.
   */
  protected int getInt(StringTokenizer tokens) {
    int i = 0;
    if (tokens.hasMoreTokens()) {
      String value = tokens.nextToken();
      if (LangUtils.hasValue(value)) {
        i = new Integer(value);
      }
    }
    return i;
  }

  protected long getLong(StringTokenizer tokens) {
    long l = 0;
    if (tokens.hasMoreTokens()) {
      String value = tokens.nextToken();
      if (LangUtils.hasValue(value)) {
        l = new Long(value);
      }
    }
    return l;
  }

  protected double getDouble(StringTokenizer tokens) {
    double d = 0.0;
    if (tokens.hasMoreTokens()) {
      String value = tokens.nextToken();
      if (LangUtils.hasValue(value)) {
        d = new Double(value);
      }
    }
    return d;
  }

  protected boolean getBoolean(StringTokenizer tokens) {
    boolean b = false;
    if (tokens.hasMoreTokens()) {
      String value = tokens.nextToken();
      if (LangUtils.hasValue(value)) {
        // Boolean parsing yields true only for "true" in any letter case; anything else gives
        // false.
        b = new Boolean(value);
      }
    }
    return b;
  }

  public static String arrayToString(Object[] values) {
    StringBuffer str = new StringBuffer();
    for (int i = 0; i < values.length; i++) {
      if (i != 0) {
        str.append(DELIM);
      }
      // For {1, "a", true} the result is "1|a|true". StringTokenizer skips empty tokens, so a
      // field whose text is empty or contains "|" shifts the fields after it.
      str.append(values[i].toString());
    }
    return str.toString();
  }

  public StringTokenizer getTokenizer() {
    return getValue() == null ? null : new StringTokenizer(getValue(), DELIM);
  }
}
