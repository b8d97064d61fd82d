/*
 * Carries a version number and a set of string properties, which getMinimumVersion also reads
 * from. There are two encodings. toBytes and fromBytes use Java object streams, writing the long
 * first and then the Properties object. toProtobuf and fromProtobuf map each property to a
 * key/value pair whose value holds the UTF-8 bytes of the string.
 */
package com.ixlatra.common.cpc.message;

import com.ixlatra.common.peer.message.IVersionMessage;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.io.C42WhitelistObjectInputStream;
import com.renrilin.logging.Logger;
import com.renrilin.messaging.security.ISecureMessage;
import com.renrilin.peer.message.PeerMessage;
import com.renrilin.protos.CommonMessages;
import com.renrilin.protos.IProtobufSerializable;
import com.renrilin.protos.ProtoException;
import com.renrilin.protos.UtilsMessages;
import com.renrilin.utils.LangUtils;
import com.google.protobuf.ByteString;
import com.google.protobuf.Message;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collections;
import java.util.Properties;

public class CPCVersionMessage2 extends PeerMessage implements ICPCMessage, ISecureMessage, IVersionMessage, IProtobufSerializable {
    private static final long serialVersionUID = -8411545339692804744L;
    private static final Logger log = Logger.getLogger(CPCVersionMessage2.class.getName());

    private long version;
    private Properties properties = new Properties();

    public CPCVersionMessage2() {
    }

    public CPCVersionMessage2(long version) {
        this.version = version;
    }

    public long getVersion() {
        return version;
    }

    // Falls back to the version itself when no minimumVersion property is set.
    @SuppressWarnings("boxing")
    @Override
    public long getMinimumVersion() {
        // With no property and version 5, the default string "5" parses back to 5; a non-numeric
        // minimumVersion makes parseLong throw NumberFormatException.
        String s = getProperties().getProperty("minimumVersion", "" + getVersion());
        long minVersion = Long.parseLong(s);
        return minVersion;
    }

    public Properties getProperties() {
        return properties;
    }

    /**
     * Properties rejects a null name or value with NullPointerException.
     */
    public void setProperty(String name, String value) {
        properties.setProperty(name, value);
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    /**
     * The write order, long then Properties, must match fromBytes. close flushes the buffered
     * stream into bos, so toByteArray must come after it. Any failure is rethrown as
     * DebugRuntimeException carrying this message.
     */
    public byte[] toBytes() {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream serOut = new ObjectOutputStream(new BufferedOutputStream(bos));
            serOut.writeLong(version);
            serOut.writeObject(properties);
            serOut.close();
            return bos.toByteArray();
        } catch (Throwable e) {
            throw new DebugRuntimeException(
                    "Unable to serialize " + LangUtils.getClassShortName(getClass()) + ". e=" + e.getMessage(), e, new Object[] { this });
        }
    }

    /**
     * Reads in the order toBytes wrote. If reading stops partway, fields already read keep their
     * new values, for example version updated while properties stay as before.
     */
    public void fromBytes(byte[] bytes) {
        try {
            ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
            ObjectInputStream serIn = new C42WhitelistObjectInputStream(new BufferedInputStream(bis));
            version = serIn.readLong();
            properties = (Properties) serIn.readObject();
            serIn.close();
        } catch (Throwable e) {
            // Failures are only logged, not thrown.
            log.warn("Unable to deserialize CPCVersionMessage " + LangUtils.getClassShortName(getClass()) + ", likely an old client. e="
                    + e.getMessage());
        }
    }

    /**
     * Property key names; the first four match standard JVM system property names.
     */
    public interface Property {
        public static final String JAVA_VERSION = "java.version";
        public static final String OS_ARCH = "os.arch";
        public static final String OS_NAME = "os.name";
        public static final String OS_VERSION = "os.version";
        public static final String TIMEZONE = "timezone";
    }

    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(LangUtils.getClassShortName(getClass())).append("@").append(hashCode()).append("[ ");
        buffer.append("version=").append(version);
        buffer.append(", ").append(properties);
        buffer.append(" ]");
        return buffer.toString();
    }

    @SuppressWarnings("boxing")
    @Override
    public Message toProtobuf() {
        CommonMessages.CPCVersionMessage2.Builder builder = CommonMessages.CPCVersionMessage2.newBuilder();
        // version is always written. Each key from propertyNames becomes one pair, in the
        // Properties enumeration order, which has no fixed sequence.
        builder.setVersion(version);

        if (properties != null) {
            for (Object key : Collections.list(properties.propertyNames())) {
                UtilsMessages.KeyValuePair.Builder kvPair = UtilsMessages.KeyValuePair.newBuilder();
                kvPair.setKey(key.toString()).setValue(ByteString.copyFromUtf8(properties.getProperty((String) key)));
                builder.addProperties(kvPair);
            }
        }
        assert (builder.isInitialized());
        return builder.build();
    }

    @Override
    public void fromProtobuf(Message message) throws ProtoException {
        if (message == null || !(message instanceof CommonMessages.CPCVersionMessage2)) {
            throw new ProtoException(
                    "Could not deserialize " + getClass().getCanonicalName() + ". The incoming protobuf message is invalid.");
        }
        CommonMessages.CPCVersionMessage2 incomingVersion = (CommonMessages.CPCVersionMessage2) message;

        if (incomingVersion.hasVersion()) {
            this.version = incomingVersion.getVersion();
        }

        // As with version, the incoming properties replace the current set only when at least one
        // is present, so an empty list keeps the existing properties, minimumVersion included.
        if (incomingVersion.getPropertiesCount() > 0) {
            this.properties = new Properties();
            for (UtilsMessages.KeyValuePair kvPair : incomingVersion.getPropertiesList()) {
                this.properties.setProperty(kvPair.getKey(), kvPair.getValue().toStringUtf8());
            }
        }
    }
}
