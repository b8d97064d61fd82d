/*
 * Answers a version exchange with a version number, a patch-required flag, a list of patch
 * descriptors and string properties, among them an optional redirect address. Like the request, it
 * has two encodings: Java object streams through toBytes and fromBytes, and protobuf through
 * toProtobuf and fromProtobuf. The nested PatchFile holds a version, URL, MD5 bytes, size and
 * messaging flag. It is Serializable, so it can travel inside the patches list, and it converts to
 * and from its own protobuf message, which the outer message nests once per patch.
 */
package com.ixlatra.common.cpc.message;

import com.ixlatra.common.CPVersion;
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
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

public class CPCVersionResponseMessage2 extends PeerMessage implements ICPCSourceMessage, ISecureMessage, IVersionMessage,
        IProtobufSerializable {
    private static final long serialVersionUID = -5795313247234236037L;
    private static final Logger log = Logger.getLogger(CPCVersionResponseMessage2.class.getName());

    private long version;
    private boolean patchRequired;
    private List<PatchFile> patches = new ArrayList<PatchFile>();
    private Properties properties = new Properties();

    public CPCVersionResponseMessage2() {
        super();
    }

    public CPCVersionResponseMessage2(long version) {
        this.version = version;
    }

    public long getVersion() {
        return version;
    }

    // Falls back to the version itself when no minimumVersion property is set.
    @SuppressWarnings("boxing")
    @Override
    public long getMinimumVersion() {
        // A non-numeric minimumVersion makes parseLong throw NumberFormatException.
        String s = getProperties().getProperty("minimumVersion", "" + getVersion());
        long minVersion = Long.parseLong(s);
        return minVersion;
    }

    public boolean isPatchRequired() {
        return patchRequired;
    }

    public void setPatchRequired(boolean patchRequired) {
        this.patchRequired = patchRequired;
    }

    public Properties getProperties() {
        return properties;
    }

    public void setProperty(String name, String value) {
        properties.setProperty(name, value);
    }

    /**
     * Returns the live list, so changes made by callers are what toBytes and toProtobuf will
     * encode.
     */
    public List<PatchFile> getPatchFiles() {
        return patches;
    }

    public void addPatchFile(PatchFile patch) {
        // The check compares CPVersion.getVersion() with the patch's version, and runs only
        // when assertions are enabled. Without them every patch is appended.
        assert (CPVersion.getVersion() >= patch.getVersion()) : "Attempt to add a patch newer than the current.";
        patches.add(patch);
    }

    /**
     * The address is kept as the RedirectAddress property, so it travels in both encodings along
     * with the other properties. A null address throws from Properties.setProperty.
     */
    public void setRedirectAddress(String address) {
        setProperty("RedirectAddress", address);
    }

    public String getRedirectAddress() {
        return properties.getProperty("RedirectAddress");
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public byte[] toBytes() {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream serOut = new ObjectOutputStream(new BufferedOutputStream(bos));
            // The write order, version, flag, patch list, properties, must match fromBytes
            // exactly. close flushes the buffer before toByteArray reads it.
            serOut.writeLong(version);
            serOut.writeBoolean(patchRequired);
            serOut.writeObject(patches);
            serOut.writeObject(properties);
            serOut.close();
            return bos.toByteArray();
        } catch (Throwable e) {
            throw new DebugRuntimeException(
                    "Unable to serialize " + LangUtils.getClassShortName(getClass()) + ". e=" + e.getMessage(), e, new Object[] { this });
        }
    }

    @Override
    public void fromBytes(byte[] bytes) {
        try {
            ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
            ObjectInputStream serIn = new C42WhitelistObjectInputStream(new BufferedInputStream(bis));
            version = serIn.readLong();
            patchRequired = serIn.readBoolean();
            // The cast to List<PatchFile> is unchecked, so element types are not verified here. A
            // failure after the first reads leaves the earlier fields updated and the later ones
            // unchanged.
            patches = (List<PatchFile>) serIn.readObject();
            properties = (Properties) serIn.readObject();
            serIn.close();
        } catch (Throwable e) {
            // Failures are only logged, not thrown.
            log.warn("Unable to deserialize CPCVersionMessage " + LangUtils.getClassShortName(getClass()) + ", likely an old client. e="
                    + e.getMessage());
        }
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(LangUtils.getClassShortName(getClass())).append("@").append(hashCode()).append("[ ");
        buffer.append("version=").append(version);
        buffer.append(", required=").append(patchRequired);
        buffer.append(", patches=").append(patches);
        buffer.append(", properties=").append(properties);
        buffer.append(" ]");
        return buffer.toString();
    }

    /**
     * Fields have no setters; they are filled only by the public constructor or by fromProtobuf.
     */
    public static class PatchFile implements Serializable, IProtobufSerializable {
        private static final long serialVersionUID = 3740304822476639967L;

        private long version;
        private String url;
        private byte[] md5;
        private long size;
        private boolean useMessaging;

        // Used when deserializing from protobuf.
        PatchFile() {
            super();
        }

        /**
         * The md5 array is stored by reference, and getMd5Bytes hands back that same array.
         */
        public PatchFile(long version, String url, byte[] md5, long size, boolean useMessaging) {
            this.version = version;
            this.url = url;
            this.md5 = md5;
            this.size = size;
            this.useMessaging = useMessaging;
        }

        public long getVersion() {
            return version;
        }

        public long getSize() {
            return size;
        }

        public String getUrl() {
            return url;
        }

        public byte[] getMd5Bytes() {
            return md5;
        }

        public boolean isUseMessaging() {
            return useMessaging;
        }

        @Override
        public String toString() {
            // Shows only the version, formatted by CPVersion.asString.
            return CPVersion.asString(version);
        }

        @Override
        public void fromProtobuf(Message message) throws ProtoException {
            if (message == null || !(message instanceof CommonMessages.PatchFile)) {
                throw new ProtoException(
                        "Could not deserialize " + getClass().getName() + ". The incoming protobuf message is invalid.");
            }
            CommonMessages.PatchFile patchFileMessage = (CommonMessages.PatchFile) message;
            // Each field is taken only when present, so on a fresh instance a missing field stays
            // at its Java default: 0, null or false. The MD5 bytes are copied into a new array.
            if (patchFileMessage.hasVersion()) {
                this.version = patchFileMessage.getVersion();
            }
            if (patchFileMessage.hasUrl()) {
                this.url = patchFileMessage.getUrl();
            }
            if (patchFileMessage.hasMd5()) {
                this.md5 = patchFileMessage.getMd5().toByteArray();
            }
            if (patchFileMessage.hasSize()) {
                this.size = patchFileMessage.getSize();
            }
            if (patchFileMessage.hasUseMessaging()) {
                this.useMessaging = patchFileMessage.getUseMessaging();
            }
        }

        @Override
        public Message toProtobuf() {
            // version, size and useMessaging are always written. url and md5 are set only when
            // non-null, because protobuf builder setters reject null.
            CommonMessages.PatchFile.Builder builder = CommonMessages.PatchFile.newBuilder();
            builder.setVersion(this.version);
            if (this.url != null) {
                builder.setUrl(this.url);
            }
            if (this.md5 != null) {
                builder.setMd5(ByteString.copyFrom(this.md5));
            }
            builder.setSize(this.size);
            builder.setUseMessaging(this.useMessaging);
            assert (builder.isInitialized());
            return builder.build();
        }
    }

    @Override
    public void fromProtobuf(Message message) throws ProtoException {
        if (message == null || !(message instanceof CommonMessages.CPCVersionResponseMessage2)) {
            throw new ProtoException(
                    "Could not deserialize " + getClass().getName() + ". The incoming protobuf message is invalid.");
        }
        CommonMessages.CPCVersionResponseMessage2 versionMessage = (CommonMessages.CPCVersionResponseMessage2) message;
        if (versionMessage.hasVersion()) {
            this.version = versionMessage.getVersion();
        }
        if (versionMessage.hasPatchRequired()) {
            this.patchRequired = versionMessage.getPatchRequired();
        }
        // Patches are rebuilt in message order only when at least one is present; an empty list
        // leaves the current patches in place.
        if (versionMessage.getPatchesCount() > 0) {
            this.patches = new ArrayList<PatchFile>();
            for (CommonMessages.PatchFile patchFileMessage : versionMessage.getPatchesList()) {
                PatchFile p = new PatchFile();
                p.fromProtobuf(patchFileMessage);
                this.patches.add(p);
            }
        }
        // Properties follow the same rule: an empty list keeps the current set, including any
        // RedirectAddress.
        if (versionMessage.getPropertiesCount() > 0) {
            this.properties = new Properties();
            for (UtilsMessages.KeyValuePair kvPair : versionMessage.getPropertiesList()) {
                this.properties.setProperty(kvPair.getKey(), kvPair.getValue().toStringUtf8());
            }
        }
    }

    @SuppressWarnings("boxing")
    @Override
    public Message toProtobuf() {
        CommonMessages.CPCVersionResponseMessage2.Builder builder = CommonMessages.CPCVersionResponseMessage2.newBuilder();
        builder.setVersion(this.version);
        builder.setPatchRequired(this.patchRequired);
        // Patches are encoded in list order, each through its own toProtobuf, and a null list adds
        // none.
        if (this.patches != null) {
            for (PatchFile patchFile : patches) {
                builder.addPatches((CommonMessages.PatchFile) patchFile.toProtobuf());
            }
        }
        if (this.properties != null) {
            // Each property becomes one key/value pair with a UTF-8 value, in the Properties
            // enumeration order.
            for (Object key : Collections.list(this.properties.propertyNames())) {
                UtilsMessages.KeyValuePair.Builder kvPair = UtilsMessages.KeyValuePair.newBuilder();
                kvPair.setKey(key.toString()).setValue(ByteString.copyFromUtf8(this.properties.getProperty((String) key)));
                builder.addProperties(kvPair);
            }
        }
        assert (builder.isInitialized());
        return builder.build();
    }
}
