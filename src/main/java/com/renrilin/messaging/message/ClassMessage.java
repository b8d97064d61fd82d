/*
 * Carries a numeric type id and a Class, encoded as the text "id|className". Decoding parses the
 * id and loads the class by name, leaving the type null when loading fails. getRemoteId always
 * returns the REMOTE_ID constant.
 */
package com.renrilin.messaging.message;

import com.renrilin.messaging.IPriorityMessage;
import com.renrilin.utils.LangUtils;

import java.util.StringTokenizer;

public class ClassMessage extends Message implements IPriorityMessage {

  private static final long serialVersionUID = -6887889616457138077L;

  public static final short REMOTE_ID = -32669;

  private long typeId;

  private Class<?> type;

  public ClassMessage() {
  }

  public ClassMessage(long remoteId, Class<?> type) {
    super();
    this.typeId = remoteId;
    this.type = type;
  }

  @Override
  public byte[] toBytes() {
    StringBuffer text = new StringBuffer();
    // Only the low 16 bits are written, as a signed short, so a typeId of 70000 is written and
    // read back as 4464.
    short short_key = (short)typeId;
    text.append((short_key)).append("|").append(type.getName());
    // getBytes here and new String in fromBytes both use the platform default charset.
    return text.toString().getBytes();
  }

  /**
   * Returns the described class.
   * 
   * @return the class, or null if it could not be loaded
   */
  public Class<?> getType() {
    return type;
  }

  /**
   * Returns the type identifier.
   * 
   * @return the type identifier
   */
  public long getTypeId() {
    return typeId;
  }

  @Override
  public void fromBytes(byte[] bytes) {
    String all = new String(bytes);

    StringTokenizer tok = new StringTokenizer(all, "|");
    // A non-numeric first token throws NumberFormatException, and a missing class name throws
    // NoSuchElementException.
    typeId = Long.parseLong(tok.nextToken());
    String className = tok.nextToken();
    try {
      type = Class.forName(className);
    } catch (Exception e) {
      type = null;
    }

  }

  @Override
  public long getRemoteId() {
    return REMOTE_ID;
  }

  @Override
  public String toString() {
    StringBuffer buffer = new StringBuffer();
    buffer.append(LangUtils.getClassShortName(getClass())).append("@").append(hashCode()).append("[ ");
    buffer.append("typeId = ").append(typeId);
    buffer.append(", type = ").append(type);
    buffer.append("]");
    return buffer.toString();
  }
}
