/*
 * Turns a bean into bytes by calling its paired public getters in a fixed name order and writing
 * each value in a compact typed form, and rebuilds a bean by calling the matching setters in that
 * same order. While the getters run, a NullByteHeader records the running slot number of every
 * null value, and that header is written ahead of the body; on reading, the header comes first and
 * every recorded slot has its setter skipped. Getter and setter lists come from loadMethods
 * through METHOD_CACHE and are sorted by MethodComparator, so the writer and reader visit
 * attributes identically. Nested beans share their parent's header and counter, while each element
 * of an object array carries a header of its own.
 */
package com.renrilin.io;

import com.renrilin.utils.Utf8;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

/**
 * A utility class for serializing and deserializing values to and from a byte array.
 * 
 * The {@link #toByteArray(Object)} method uses reflection to find all objects in the hierarchy that have methods beginning with
 * "get" or "is" and are arrays, primitives or implement Serializable (ie, a bean). It then examines each of the corresponding
 * fields to see if they are null. If they are null, it records the position in a "header" at the head of the byte array. The
 * message is written following the header and as a result, consumes fewer bytes.
 */
public class TinySerializer {

    /**
     * Initial capacity of the write buffers and the largest chunk readBytes allocates at once; the
     * wire format does not depend on it.
     */
    public static int BUFFER_SIZE = 8192;

    /**
     * Prefixes that pick out bean accessors; GET_PREFIX and SET_PREFIX also serve as the suffixes
     * of METHOD_CACHE keys.
     */
    private static String GET_PREFIX = "get";
    private static String IS_PREFIX = "is";
    private static String SET_PREFIX = "set";

    // cache Methods for getX and setX to avoid repeated reflection calls
    private static Map<String, Method[]> METHOD_CACHE = new HashMap<String, Method[]>();

    public static byte[] toByteArray(Object object) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream(BUFFER_SIZE);
        writeObject(object, bos);
        return bos.toByteArray();
    }

    /**
     * Fills the given, already constructed object in place through its setters; attributes
     * recorded as null keep whatever value the object already had.
     */
    public static void fromByteArray(Object parent, byte[] bytes) throws IOException {
        ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
        readObject(parent, bis);
    }

    /**
     * Entry used at the top level and for each object-array element: reads a fresh header whose
     * slot numbers start at 0, then the body.
     */
    private static Object readObject(Object parent, InputStream is) throws IOException {
        NullByteHeader header = new NullByteHeader();
        header.read(is);
        return readObject(parent, is, header);
    }

    private static Object readObject(Object parent, InputStream is, NullByteHeader header) throws IOException {
        // Same sorted list as the writer's getters, so the i-th setter reads what the i-th getter
        // wrote.
        Method[] setMethods = findSetMethods(parent.getClass());
        ObjectInputStream in;
        if (setMethods.length > 0) {
            // Nested beans reuse the caller's stream; only the outermost level wraps the raw
            // input, matching the single ObjectOutputStream the writer creates at its top level.
            if (is instanceof ObjectInputStream) {
                in = (ObjectInputStream) is;
            } else {
                in = new C42WhitelistObjectInputStream(is);
            }
            for (int i = 0; i < setMethods.length; i++) {
                // A recorded slot means the getter returned null and nothing was written for it,
                // so the setter is skipped and the field keeps its existing value.
                if (!header.isNull(header.counter)) {
                    try {
                        readAttribute(parent, setMethods[i], in, header);
                    } catch (Exception e) {
                        // Any failure, including reflection and instantiation errors, becomes an
                        // IOException naming the class and setter; only the cause's stack trace is
                        // carried over, not the cause itself.
                        IOException ioe = new IOException("Unable to read value for " + parent.getClass() + "." + setMethods[i].getName());
                        ioe.setStackTrace(e.getStackTrace());
                        throw ioe;
                    }
                }
                // Advanced for every setter, null or not, just as the writer advances it for every
                // getter.
                header.counter++;
            }
        }
        return parent;
    }

    private static void readAttribute(Object parent, Method m, ObjectInputStream in, NullByteHeader header) throws Exception {

        Object value;
        Class<?>[] params = m.getParameterTypes();
        // The setter's single parameter type chooses the decoding; arrays are tested first, then
        // primitives and their boxes, Date, String, and finally nested beans.
        Class<?> type = params[0];
        if (type.isArray()) {
            value = readArray(type, in);
        } else if (type.isPrimitive() || isBoxed(type)) {
            value = readPrimitive(type, in);
        } else if (type.equals(Date.class)) {
            Date date = new Date();
            date.setTime(in.readLong());
            value = date;
        } else if (type.equals(String.class)) {
            value = readString(in);
        } else {
            // Any other type is treated as a nested bean: created through its no-argument
            // constructor and filled using the same header, so its fields continue the parent's
            // slot numbering.
            value = readObject(type.newInstance(), in, header);
        }
        // Null only when no branch of readArray or readPrimitive matched the type; then the setter
        // is not called.
        if (value != null) {
            m.invoke(parent, value);
        }
    }

    private static String readString(ObjectInputStream in) throws Exception {
        // Wire form is a 2-byte length of 0 to 32767 followed by that many bytes, as produced by
        // writeString and by the String[] branch of writeArray.
        short length = readLength(in);
        byte[] buf = new byte[length];
        in.readFully(buf);
        return Utf8.newString(buf);
    }

    private static short readLength(ObjectInputStream in) throws IOException {
        short length = in.readShort();
        // Lengths are written as shorts, so a negative value here means corrupt input; it is
        // rejected before any array is allocated.
        if (length < 0) {
            throw new IOException("Invalid length: " + length);
        }
        return length;
    }

    private static byte[] readBytes(ObjectInputStream in, int length) throws IOException {
        if (length < 0) {
            throw new IOException("Invalid length: " + length);
        }
        // Memory grows with the bytes actually read rather than the declared length; e.g. length
        // 20000 with BUFFER_SIZE 8192 reads chunks of 8192, 8192 and 3616. The max with 1 keeps
        // the chunk non-empty when length is 0, in which case the loop is skipped and an empty
        // array is returned.
        int chunkSize = Math.max(1, Math.min(length, BUFFER_SIZE));
        ByteArrayOutputStream bos = new ByteArrayOutputStream(chunkSize);
        byte[] chunk = new byte[chunkSize];
        int remaining = length;
        while (remaining > 0) {
            int n = Math.min(remaining, chunk.length);
            // readFully throws EOFException if the stream ends before n bytes arrive, so a
            // truncated body fails instead of yielding a short array.
            in.readFully(chunk, 0, n);
            bos.write(chunk, 0, n);
            remaining -= n;
        }
        return bos.toByteArray();
    }

    private static Object readArray(Class<?> type, ObjectInputStream in) throws Exception {
        Object o = null;
        if (type.equals(byte[].class)) {
            // byte[] alone carries a 4-byte int length, matching writeArray; every other array
            // uses a 2-byte length.
            int length = in.readInt();
            byte[] bs = readBytes(in, length);
            o = bs;
        } else if (type.equals(int[].class)) {
            short length = readLength(in);
            int[] ints = new int[length];
            o = ints;
            for (int i = 0; i < ints.length; i++) {
                ints[i] = in.readInt();
            }
        } else if (type.equals(short[].class)) {
            short length = readLength(in);
            short[] ss = new short[length];
            o = ss;
            for (int i = 0; i < ss.length; i++) {
                ss[i] = in.readShort();
            }
        } else if (type.equals(char[].class)) {
            short length = readLength(in);
            char[] cs = new char[length];
            o = cs;
            for (int i = 0; i < cs.length; i++) {
                cs[i] = in.readChar();
            }
        } else if (type.equals(float[].class)) {
            short length = readLength(in);
            float[] fs = new float[length];
            o = fs;
            for (int i = 0; i < fs.length; i++) {
                fs[i] = in.readFloat();
            }
        } else if (type.equals(double[].class)) {
            short length = readLength(in);
            double[] ds = new double[length];
            o = ds;
            for (int i = 0; i < ds.length; i++) {
                ds[i] = in.readDouble();
            }
        } else if (type.equals(long[].class)) {
            short length = readLength(in);
            long[] ls = new long[length];
            o = ls;
            for (int i = 0; i < ls.length; i++) {
                ls[i] = in.readLong();
            }
        } else if (type.equals(String[].class)) {
            short length = readLength(in);
            String[] ss = new String[length];
            o = ss;
            for (int i = 0; i < ss.length; i++) {
                ss[i] = readString(in);
            }
        } else if (Object[].class.isAssignableFrom(type)) {
            short length = readLength(in);
            // Each element begins with its own header (see writeElement), so it is read through
            // the two-argument readObject, which reads that header first.
            Object[] values = (Object[]) Array.newInstance(type.getComponentType(), length);
            for (int i = 0; i < length; i++) {
                values[i] = readObject(type.getComponentType().newInstance(), in);
            }
            o = values;
        }
        // Stays null for array types no branch handles, which makes readAttribute skip the setter.
        return o;
    }

    private static Object readPrimitive(Class<?> type, ObjectInputStream in) throws Exception {
        // Tests the types in the order int, long, short, float, double, byte, boolean, char and
        // reads the matching fixed-size value of 4, 8, 2, 4, 8, 1, 1 or 2 bytes; any other type
        // yields null.
        return !type.equals(int.class) && !type.equals(Integer.class) ? !type.equals(long.class) && !type.equals(Long.class) ? !type
                .equals(short.class) && !type.equals(Short.class) ? !type.equals(float.class) && !type.equals(Float.class) ? !type
                .equals(double.class) && !type.equals(Double.class) ? !type.equals(byte.class) && !type.equals(java.lang.Byte.class) ? !type
                .equals(boolean.class) && !type.equals(Boolean.class) ? !type.equals(char.class)
                && !type.equals(Character.class) ? null : new Character(in.readChar()) : new Boolean(in.readBoolean()) : new java.lang.Byte(in.readByte())
                : new Double(in.readDouble()) : new Float(in.readFloat()) : new Short(in.readShort()) : new Long(in.readLong()) : new Integer(
                in.readInt());
    }

    private static void writeObject(Object parent, OutputStream os) throws IOException {
        NullByteHeader header = new NullByteHeader();
        // The body goes to a side buffer first because the header, which must precede it, is only
        // complete once every getter has run.
        ByteArrayOutputStream bos = new ByteArrayOutputStream(BUFFER_SIZE);
        writeObject(parent, parent.getClass(), bos, header);
        bos.flush();
        // The header is written raw to os, outside the ObjectOutputStream, which is why the reader
        // takes it from the raw input before wrapping that input.
        header.write(os);
        os.write(bos.toByteArray());
        os.flush();
    }

    private static void writeObject(Object parent, Class<?> type, OutputStream os, NullByteHeader header) throws IOException {
        ObjectOutputStream out;
        Method[] getMethods = findGetMethods(type);
        if (getMethods.length > 0) {
            // Only the outermost call wraps; nested beans and array elements reuse the stream, so
            // one stream is used for the whole body.
            if (os instanceof ObjectOutputStream) {
                out = (ObjectOutputStream) os;
            } else {
                out = new ObjectOutputStream(os);
            }
            for (int i = 0; i < getMethods.length; i++) {
                Method m = (Method) getMethods[i];
                Class returnType = m.getReturnType();
                try {
                    // Dispatch uses the getter's declared return type, while writePrimitive and
                    // writeArray switch on the value's runtime class.
                    Object value = m.invoke(parent);
                    if (value != null) {
                        writeAttribute(value, returnType, out, header);
                    } else {
                        // Nothing is written for a null value; its slot number is recorded in the
                        // header instead.
                        header.addNull(header.counter);
                    }
                    // Flushing pushes buffered data into the underlying stream so the byte array
                    // taken afterwards holds every attribute written so far.
                    out.flush();
                } catch (Exception e) {
                    IOException ioe = new IOException("Unable to write value for " + parent.getClass() + "." + getMethods[i].getName());
                    ioe.setStackTrace(e.getStackTrace());
                    throw ioe;
                }
                // The counter runs across nested beans: for fields a, inner{x, y} and z with inner
                // non-null, a takes slot 0, x and y take slots 1 and 2, and z takes slot 4.
                header.counter++;
            }

        }
    }

    /**
     * Cases mirror those in readAttribute so each value is encoded the way its reader decodes it;
     * a nested bean reuses the header.
     */
    private static void writeAttribute(Object value, Class<?> type, ObjectOutputStream out, NullByteHeader header) throws Exception {
        if (type.isPrimitive() || isBoxed(type)) {
            writePrimitive(value, out);
        } else if (type.isArray()) {
            writeArray(value, out);
        } else if (type.equals(Date.class)) {
            // A Date is stored as its 8-byte millisecond time, restored through setTime when read.
            out.writeLong(((Date) value).getTime());
        } else if (type.equals(String.class)) {
            writeString((String) value, out);
        } else {
            writeObject(value, type, out, header);
        }
    }

    private static boolean isBoxed(Class<?> type) {
        // Boxed types are encoded exactly like their primitives, with no marker distinguishing
        // them.
        return type.equals(Integer.class) || type.equals(Long.class) || type.equals(Short.class) || type.equals(Float.class)
                || type.equals(Double.class) || type.equals(java.lang.Byte.class) || type.equals(Boolean.class)
                || type.equals(Character.class);
    }

    private static void writeElement(Object element, ObjectOutputStream out) throws IOException {
        NullByteHeader header = new NullByteHeader();
        // Writes the element once into a discarded stream only to collect its null slots, writes
        // that header into out, then writes the element's data for real; the second pass gets a
        // fresh header that is never written.
        writeObject(element, element.getClass(), new ObjectOutputStream(new ByteArrayOutputStream()), header);
        header.write(out);
        writeObject(element, element.getClass(), out, new NullByteHeader());
    }

    private static void writeString(String string, ObjectOutputStream out) throws Exception {
        byte[] bytes = Utf8.getBytes(string);
        // Checked against the encoded byte count, not the character count, because the 2-byte
        // prefix bounds the bytes.
        if (bytes.length > Short.MAX_VALUE) {
            throw new IOException("String too long: " + bytes.length);
        }
        short length = (short) bytes.length;
        out.writeShort(length);
        out.write(bytes);
    }

    private static void writePrimitive(Object value, ObjectOutputStream out) throws IOException {
        Class<?> type = value.getClass();
        if (type.equals(Integer.class)) {
            out.writeInt(((Integer) value).intValue());
        } else if (type.equals(Short.class)) {
            out.writeShort(((Short) value).shortValue());
        } else if (type.equals(java.lang.Byte.class)) {
            out.writeByte(((java.lang.Byte) value).byteValue());
        } else if (type.equals(Float.class)) {
            out.writeFloat(((Float) value).floatValue());
        } else if (type.equals(Double.class)) {
            out.writeDouble(((Double) value).doubleValue());
        } else if (type.equals(Long.class)) {
            out.writeLong(((Long) value).longValue());
        } else if (type.equals(Boolean.class)) {
            out.writeBoolean(((Boolean) value).booleanValue());
        } else if (type.equals(Character.class)) {
            out.writeChar(((Character) value).charValue());
        }
    }

    private static void writeArray(Object value, ObjectOutputStream out) throws IOException {
        Class<?> type = value.getClass();
        if (type.equals(String[].class)) {
            String[] values = (String[]) (String[]) value;
            out.writeShort((short) values.length);
            for (String element : values) {
                // Encoded here directly rather than through writeString, but in the same
                // short-length-plus-bytes layout that readString expects.
                byte[] bytes = element.getBytes("UTF-8");
                if (bytes.length > Short.MAX_VALUE) {
                    throw new IOException("String too long: " + bytes.length);
                }
                out.writeShort((short) bytes.length);
                out.write(bytes);
            }
        } else if (type.equals(byte[].class)) {
            Object castValue = (byte[]) value;
            byte[] bytes = (byte[]) castValue;
            // byte[] is the one array type with a 4-byte length, matching readArray.
            out.writeInt(bytes.length);
            out.write(bytes);
        } else if (type.equals(int[].class)) {
            Object castValue = (int[]) value;
            int[] values = (int[]) castValue;
            out.writeShort((short) values.length);
            for (int element : values) {
                out.writeInt(element);
            }
        } else if (type.equals(short[].class)) {
            Object castValue = (short[]) value;
            short[] values = (short[]) castValue;
            out.writeShort((short) values.length);
            for (short element : values) {
                out.writeShort(element);
            }
        } else if (type.equals(char[].class)) {
            Object castValue = (char[]) value;
            char[] values = (char[]) castValue;
            out.writeShort((short) values.length);
            for (char element : values) {
                out.writeChar(element);
            }
        } else if (type.equals(float[].class)) {
            Object castValue = (float[]) value;
            float[] values = (float[]) castValue;
            out.writeShort((short) values.length);
            for (float element : values) {
                out.writeFloat(element);
            }
        } else if (type.equals(double[].class)) {
            Object castValue = (double[]) value;
            double[] values = (double[]) castValue;
            out.writeShort((short) values.length);
            for (double element : values) {
                out.writeDouble(element);
            }
        } else if (type.equals(long[].class)) {
            Object castValue = (long[]) value;
            long[] values = (long[]) castValue;
            out.writeShort((short) values.length);
            for (long element : values) {
                out.writeLong(element);
            }
        } else if (value instanceof Object[]) {
            Object castValue = (Object[]) value;
            Object[] values = (Object[]) castValue;
            // Each element is written with a header of its own by writeElement, matching the
            // per-element readObject in readArray.
            out.writeShort((short) values.length);
            for (Object element : values) {
                writeElement(element, out);
            }
        }
    }

    private static Method[] findGetMethods(Class<?> type) {
        // The key is the class name plus a prefix, so a class's get and set lists sit under
        // separate entries that loadMethods fills together.
        String cacheKey = type.getName() + GET_PREFIX;
        synchronized (METHOD_CACHE) {
            if (!METHOD_CACHE.containsKey(cacheKey)) {
                // Called while the cache monitor is held; Java monitors are reentrant, so
                // loadMethods' own synchronized blocks do not release it and the whole scan runs
                // under the lock.
                loadMethods(type);
            }
            return (Method[]) METHOD_CACHE.get(cacheKey);
        }
    }

    private static Method[] findSetMethods(Class<?> type) {
        String cacheKey = type.getName() + SET_PREFIX;
        synchronized (METHOD_CACHE) {
            if (!METHOD_CACHE.containsKey(cacheKey)) {
                loadMethods(type);
            }
            return (Method[]) METHOD_CACHE.get(cacheKey);
        }
    }

    private static void loadMethods(Class<?> type) {
        synchronized (METHOD_CACHE) {
            String cacheKey = type.getName() + SET_PREFIX;
            // Only the set key is checked, since both keys are stored together at the end of this
            // method.
            if (METHOD_CACHE.containsKey(cacheKey)) {
                return;
            }
        }
        // getMethods returns public methods, inherited ones included, so properties of
        // superclasses are picked up too.
        Method[] methods = type.getMethods();
        // Both sets order by attribute name through MethodComparator, keeping the i-th getter and
        // i-th setter paired; a second method with the same attribute name, such as an overloaded
        // setter, compares equal and is not added.
        TreeSet<Method> getMethods = new TreeSet<Method>(new MethodComparator());
        TreeSet<Method> setMethods = new TreeSet<Method>(new MethodComparator());
        String getCacheKey = type.getName() + GET_PREFIX;
        String setCacheKey = type.getName() + SET_PREFIX;
        for (Method setMethod : methods) {
            String name = setMethod.getName();
            if (name.startsWith(SET_PREFIX)) {
                // Setters drive the scan: the attribute is the name without "set", and its getter
                // is sought first as get plus attribute, then as is plus attribute, with no
                // parameters.
                String attribute = name.substring(3);
                try {
                    Method getMethod;
                    try {
                        getMethod = type.getMethod(GET_PREFIX + attribute);
                    } catch (NoSuchMethodException e) {
                        // If this lookup also fails, NoSuchMethodException reaches the outer catch
                        // and the setter is dropped.
                        getMethod = type.getMethod(IS_PREFIX + attribute);
                    }
                    Class<?> fieldType = getMethod.getReturnType();
                    // Only array, primitive or Serializable getter types qualify; getter and
                    // setter are added together so both sets hold the same attributes.
                    if (fieldType.isArray() || fieldType.isPrimitive() || Serializable.class.isAssignableFrom(fieldType)) {
                        getMethods.add(getMethod);
                        setMethods.add(setMethod);
                    }
                } catch (Exception e) {
                }
            }
        }
        synchronized (METHOD_CACHE) {
            Method[] methodArray = getMethods.toArray(new Method[getMethods.size()]);
            METHOD_CACHE.put(getCacheKey, methodArray);
            methodArray = setMethods.toArray(new Method[setMethods.size()]);
            METHOD_CACHE.put(setCacheKey, methodArray);
        }
    }

    /**
     * A header to store the positions of any null fields
     */
    static class NullByteHeader {
        /**
         * Running slot number shared by a bean and its nested beans; positions are stored as their
         * low byte only.
         */
        int counter = 0;
        /**
         * Number of recorded null slots; read accepts 0 to 127, since a negative byte is rejected.
         */
        byte size = 0;
        byte[] bytes = new byte[0];

        byte[] getBytes() {
            return bytes;
        }

        /**
         * Layout is one count byte then one byte per null slot; e.g. nulls at slots 0 and 3 give
         * the bytes 2, 0, 3.
         */
        void write(OutputStream out) throws IOException {
            out.write(size);
            out.write(bytes);
        }

        void read(InputStream is) throws IOException {
            // At end of stream read returns -1, which stays negative after the cast and is
            // rejected as corrupt.
            size = (byte) is.read();
            if (size < 0) {
                throw new IOException("Corrupted Stream!");
            }
            bytes = new byte[size];
            is.read(bytes);
        }

        boolean isNull(int position) {
            // Only the low byte of the position is compared, scanning the recorded slots linearly.
            byte val = (byte) position;
            for (byte i = 0; i < size; i++) {
                if (bytes[i] == val) {
                    return true;
                }
            }
            return false;
        }

        void addNull(int position) {
            // Grows the array by one on each call, copying the previous entries across.
            size++;
            byte[] newBytes = new byte[size];
            System.arraycopy(bytes, 0, newBytes, 0, size - 1);
            newBytes[size - 1] = (byte) position;
            bytes = newBytes;
        }
    }

    private static class MethodComparator implements Comparator<Method> {
        @Override
        public int compare(Method o1, Method o2) {
            String name1 = o1.getName();
            String name2 = o2.getName();
            // Strips "is", or else three characters for "get" or "set", so getName, isName and
            // setName all compare as "Name".
            if (name1.startsWith(IS_PREFIX)) {
                name1 = name1.substring(2);
            } else {
                name1 = name1.substring(3);
            }
            if (name2.startsWith(IS_PREFIX)) {
                name2 = name2.substring(2);
            } else {
                name2 = name2.substring(3);
            }
            return name1.compareTo(name2);
        }
    }
}
