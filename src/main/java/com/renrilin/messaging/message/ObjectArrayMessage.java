/*
 * Serializes the array with CompressUtility when sent and reads it back with
 * CompressUtilityWhitelist when received. Subclasses give each index its meaning. Either direction
 * turns any failure into an unchecked DebugRuntimeException that names the subclass and carries
 * this message.
 */
package com.renrilin.messaging.message;

import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.io.CompressUtility;
import com.renrilin.io.CompressUtilityWhitelist;
import com.renrilin.utils.LangUtils;

/**
 * A message whose values are held in one object array, read by index. The array travels as a
 * compressed serialized object.
 */
public abstract class ObjectArrayMessage extends Message {

  private static final long serialVersionUID = -5032187432791547716L;

  /**
   * Null after the no-argument constructor until setObject or fromBytes fills it, so get throws
   * NullPointerException before then.
   */
  private Object[] objects;

  public ObjectArrayMessage() {
    super();
  }

  public ObjectArrayMessage(Object[] objects) {
    super();
    this.objects = objects;
  }

  public Object get(int index) {
    return objects[index];
  }

  public Object[] getObjectArray() {
    return objects;
  }

  public void setObject(Object[] objects) {
    this.objects = objects;
  }

  @Override
  public byte[] toBytes() {
    try {
      return CompressUtility.compressObject(objects);
    } catch (Throwable e) {
      throw new DebugRuntimeException("Unable to serialize " + LangUtils.getClassShortName(getClass()) + ", " + e.getMessage(), e, new Object[] { this });
    }
  }

  @Override
  public void fromBytes(byte[] bytes) {
    try {
      // The cast fails for a payload that is not an Object array, and the catch below reports it.
      objects = (Object[]) CompressUtilityWhitelist.uncompressObject(bytes);
    } catch (Throwable e) {
      throw new DebugRuntimeException("Unable to deserialize " + LangUtils.getClassShortName(getClass()) + ", " + e.getMessage(), e, new Object[] { this });
    }
  }
}
