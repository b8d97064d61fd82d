/*
 * Converts objects to and from Java serialization bytes, with Base64 text variants on top. decode
 * goes through SerializerWhitelist.unserialize. copy instead round-trips through the local
 * unserialize to duplicate an object graph.
 */
package com.renrilin.io;

import com.renrilin.utils.Base64;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class Serializer {

    @Deprecated
    public static Object unserialize(byte[] bytes) throws IOException, ClassNotFoundException {
        final ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
        final ObjectInputStream serIn = new ObjectInputStream(new BufferedInputStream(bis));
        final Object obj = serIn.readObject();
        serIn.close();
        return obj;
    }

    public static byte[] serialize(Object o) throws IOException {
        final ByteArrayOutputStream bos = new ByteArrayOutputStream();
        final ObjectOutputStream serOut = new ObjectOutputStream(new BufferedOutputStream(bos));
        serOut.writeObject(o);
        // Closing flushes the BufferedOutputStream into bos; reading the bytes before that could
        // miss buffered data.
        serOut.close();
        return bos.toByteArray();
    }

    //---------------------------------------------------------------

    public static Object decode(String toDecode) throws IOException, ClassNotFoundException {
        final Base64 encoder = new Base64();
        final byte[] bytes = encoder.decode(toDecode);
        final Object result = SerializerWhitelist.unserialize(bytes);
        return result;
    }

    public static String encode(Object toEncode) throws IOException {
        final Base64 encoder = new Base64();
        final byte[] bytes = serialize(toEncode);
        final String result = encoder.encode(bytes);
        return result;
    }

    //---------------------------------------------------------------

    public static Object copy(Object o) throws IOException, ClassNotFoundException {
        // Every object in the graph must be serializable, or ObjectOutputStream throws
        // NotSerializableException.
        final byte[] bytes = serialize(o);
        return unserialize(bytes);
    }

}
