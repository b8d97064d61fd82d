/*
 * Models a peer computer as a SecurePeerLocation with added identity, ownership, backup-role and
 * connection state, and converts it to and from a comma-separated line, JSON and a protobuf
 * message. Role flags such as CPC, OWN, ME and the server and provider roles are string entries in
 * one Properties object. Their setters keep the flags consistent: setting one role clears or
 * implies others, so the order of setter calls matters. toProperty writes the flat line
 * positionally through writeNext escaping, and fromProperty reads it back in the same order
 * through readNext. Equality and hashing cover the persisted fields and the properties, but not
 * the transient connection time.
 */
package com.ixlatra.common;

import com.renrilin.crypto.MD5Value;
import com.renrilin.crypto.X509PublicKey;
import com.renrilin.io.IOUtil;
import com.renrilin.logging.Logger;
import com.renrilin.messaging.ILocation;
import com.renrilin.messaging.Location;
import com.renrilin.peer.SecurePeerLocation;
import com.renrilin.protos.CommonMessages;
import com.renrilin.protos.IProtobufSerializable;
import com.renrilin.protos.PeerMessages;
import com.renrilin.protos.ProtoException;
import com.renrilin.protos.UtilsMessages;
import com.renrilin.utils.AppUtil;
import com.renrilin.utils.ByteArray;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Time;
import com.renrilin.utils.UniqueId;
import com.google.protobuf.ByteString;
import com.google.protobuf.Message;

import java.io.Serializable;
import java.io.StringWriter;
import java.util.Collections;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONString;
import org.json.JSONWriter;

public class Computer extends SecurePeerLocation implements Serializable, IComputer, JSONString, Cloneable,
        IProtobufSerializable {
    /**
     * readNext turns a field holding exactly this token into a real null.
     */
    private static final String NULL = "null";

    private static final long serialVersionUID = 2361822460649677264L;

    /**
     * Field separator of the flat line. writeNext turns commas inside values into spaces, so a
     * value cannot split a field.
     */
    public static final String PROPERTY_SEP = ",";

    private static final Logger log = Logger.getLogger(Computer.class.getName());

    /**
     * A null parent guid means the computer is not a child; isChild and isConnected test that.
     */
    private Long parentGuid;
    private int userId;
    /**
     * Holds the role flags and keyed values (PA, AUTHGUID, NODEGUID, DCODE, RTIME and others) as
     * strings. Absent keys mean false or unset.
     */
    private Properties properties;
    /**
     * setName caps this at 30 characters.
     */
    private String name;
    private String backupCode;
    private MD5Value dataKeyChecksum;
    private boolean source;
    private boolean availableTarget;
    private boolean target;
    private boolean deleted = false;
    private boolean blocked = false;
    private long offeredBytesOnTarget;
    /**
     * Excluded from Java serialization. Zero means disconnected unless the computer is self or a
     * child.
     */
    private transient long connectedTimeInMillis;

    public Computer() {
        properties = new Properties();
    }

    public Computer(final long guid) {
        this();
        this.setPeerId(guid);
    }

    /**
     * This constructor does not call this(), so it creates the properties itself; skipping that
     * would leave every flag accessor throwing on a null map.
     */
    public Computer(final long uid, final ILocation location) {
        super(uid, location);
        properties = new Properties();
    }

    /**
     * The single target argument feeds both availableTarget and target. The flag setters run in a
     * fixed order: setSelf, then setCpc, then setOwn. Because setOwn(false) removes ME, self
     * survives only when own is also true. If cpc and own are both true, own wins, because
     * setOwn(true) calls setCpc(false).
     */
    public Computer(final long guid, final String name, final int userId, final boolean self, final boolean cpc,
            final boolean own,
            final boolean source, final boolean target, final boolean connected) {
        this();

        this.setPeerId(guid);
        this.setName(name);
        this.setUserId(userId);
        this.setSelf(self);
        this.setCpc(cpc);
        this.setOwn(own);
        this.setSource(source);
        // availableTarget is set before target so that the assertion in setTarget holds when
        // target is true.
        this.setAvailableTarget(target);
        this.setTarget(target);
        // A connected computer gets the current time as its connected time. For a self computer,
        // setConnectedTimeInMillis ignores the value.
        this.setConnectedTimeInMillis(connected ? Time.getNowInMillis() : 0);

    }

    public long getGuid() {
        return getPeerId();
    }

    public void setGuid(final long uid) {
        setPeerId(uid);
    }

    public Long getParentGuid() {
        return this.parentGuid;
    }

    /**
     * @param guid the parent guid to set
     */
    public void setParentGuid(final Long guid) {
        this.parentGuid = guid;
    }

    /**
     * @return whether a parent guid is set
     */
    public boolean isChild() {
        return this.parentGuid != null;
    }

    /**
     * @return the abstraction of whether this is a Host. A CPC computer is
     *         also a host.
     */
    @Override
    public boolean isHost() {
        return super.isHost() || isCpc();
    }

    /**
     * @return the deleted
     */
    public boolean isDeleted() {
        return this.deleted;
    }

    /**
     * @param deleted the deleted to set
     */
    public void setDeleted(final boolean deleted) {
        this.deleted = deleted;
    }

    /**
     * @return the blocked
     */
    public boolean isBlocked() {
        return this.blocked;
    }

    /**
     * @param blocked the blocked to set
     */
    public void setBlocked(final boolean blocked) {
        this.blocked = blocked;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(final int userId) {
        this.userId = userId;
    }

    public String getProperty(final String key) {
        return this.properties.getProperty(key);
    }

    /**
     * Parses a numeric property. It returns null when the key is missing or empty, and also when
     * the text is not a valid long; in that case the parse error is printed and then swallowed.
     */
    private Long getLong(final String key) {
        Long result = null;
        final String ng = this.getProperty(key);
        if (LangUtils.hasValue(ng)) {
            try {
                result = new Long(ng);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    public String getProperty(final String key, final String defaultValue) {
        return this.properties.getProperty(key, defaultValue);
    }

    public void setProperty(final String name, final String value) {
        this.properties.setProperty(name, value);
    }

    /**
     * Returns the live Properties object, so changes made through it change this computer's flags
     * and its equality.
     */
    public Properties getProperties() {
        return this.properties;
    }

    public boolean isPropertyTrue(final String lName) {
        // The comparison ignores case, so "TRUE" counts. A missing key yields false, because
        // equalsIgnoreCase(null) is false.
        return Boolean.TRUE.toString().equalsIgnoreCase(this.getProperty(lName));
    }

    /**
     * Replaces the contents rather than the object, so callers already holding getProperties() see
     * the new entries.
     */
    public void setProperties(final Properties properties) {
        this.properties.clear();
        this.properties.putAll(properties);
    }

    public String getFullAddress() {
        return this.getAddress() + ":" + this.getPort();
    }

    public SecurePeerLocation getLocation() {
        // The result is a fresh SecurePeerLocation built from this object. A CPC computer
        // additionally marks its transport public key as requestable.
        final SecurePeerLocation spl = new SecurePeerLocation(this);
        if (this.isCpc()) {
            spl.setTransportPublicKeyRequestable(true);
        }
        return spl;
    }

    public boolean isSource() {
        return this.source;
    }

    public void setSource(final boolean source) {
        this.source = source;
    }

    public boolean isAvailableTarget() {
        return this.availableTarget;
    }

    public void setAvailableTarget(final boolean availableTarget) {
        this.availableTarget = availableTarget;
    }

    public boolean isTarget() {
        return this.target;
    }

    public void setTarget(final boolean target) {
        // When assertions are enabled, target may be true only if availableTarget is already true.
        assert !target || this.availableTarget;
        this.target = target;
    }

    public String getName() {
        return this.name;
    }

    public String getDisplayName() {
        // Falls back to the address when no name is set, so a nameless computer still shows
        // something in toString and JSON.
        return !LangUtils.hasValue(this.name) ? getAddress() : name;
    }

    public boolean hasName() {
        return LangUtils.hasValue(this.name);
    }

    public void setName(final String name) {
        // Names longer than 30 characters are cut; for example, a 35-character name keeps its
        // first 30. Null and empty names are stored unchanged.
        this.name = LangUtils.hasValue(name) && name.length() > 30 ? name.substring(0, 30) : name;
    }

    public boolean isConnected() {
        // Self and child computers count as connected whatever their recorded time.
        return isSelf() || isChild() || this.connectedTimeInMillis > 0;
    }

    public void setConnectedTimeInMillis(final long connectedTimeInMillis) {
        // The time is never stored for self. getConnectedTimeInMillis then reports the current
        // time for self instead.
        if (!isSelf()) {
            this.connectedTimeInMillis = connectedTimeInMillis;
        }
    }

    public long getConnectedTimeInMillis() {
        // A self computer with no stored time reports the current moment, which JSON output uses
        // as its connected time.
        return this.connectedTimeInMillis == 0 && isSelf() ? Time.getNowInMillis() : this.connectedTimeInMillis;
    }

    public long getOfferedBytesOnTarget() {
        return this.offeredBytesOnTarget;
    }

    public void setOfferedBytesOnTarget(final long offeredBytesOnTarget) {
        this.offeredBytesOnTarget = offeredBytesOnTarget;
    }

    public void setPublicAddress(final String publicAddress) {
        // A null address removes the PA entry rather than storing anything.
        if (publicAddress != null) {
            this.setProperty("PA", publicAddress);
        } else {
            this.clearPublicAddress();
        }
    }

    public String getPublicAddress() {
        final String publicAddress = this.getProperty("PA");
        return publicAddress;
    }

    public void clearPublicAddress() {
        this.properties.remove("PA");
    }

    public ILocation getPublicLocation() {
        ILocation publicLocation = null;
        final String publicAddress = this.getPublicAddress();
        if (LangUtils.hasValue(publicAddress)) {
            // A bare host in PA is paired with this computer's own port. A value that already
            // contains a colon is handed whole to Location to parse host and port.
            if (publicAddress.indexOf(':') == -1) {
                publicLocation = new Location(publicAddress, getPort());
            } else {
                publicLocation = new Location(publicAddress);
            }
        }
        return publicLocation;
    }

    public boolean isCpc() {
        return this.isPropertyTrue("CPC");
    }

    public boolean isOwn() {
        return this.isPropertyTrue("OWN");
    }

    public boolean isSelf() {
        return this.isPropertyTrue("ME");
    }

    public void setCpc(final boolean b) {
        // Becoming CPC makes the computer a host and removes OWN and ME, so CPC and own are
        // mutually exclusive.
        if (b) {
            this.setHost(true);
            this.properties.setProperty("CPC", Boolean.toString(b));
            this.properties.remove("OWN");
            this.properties.remove("ME");
        } else {
            // Clearing CPC also drops AUTHGUID and the requestable transport key. Any later
            // setOwn(true), setSelf(true) or server/provider role setter therefore erases an
            // authority guid set earlier.
            this.properties.remove("CPC");
            this.properties.remove("AUTHGUID");
            this.setTransportPublicKeyRequestable(false);
        }
    }

    public void setOwn(final boolean b) {
        if (b) {
            this.properties.setProperty("OWN", Boolean.toString(b));
            // Own and CPC are exclusive, so marking own clears CPC along with its authority guid.
            this.setCpc(false);
        } else {
            this.properties.remove("OWN");
            // Not-own also removes ME, keeping the rule that self implies own.
            this.properties.remove("ME");
        }
    }

    public void setSelf(final boolean b) {
        if (b) {
            this.properties.setProperty("ME", Boolean.toString(b));
            // Self implies own, which in turn clears CPC.
            this.setOwn(true);
        } else {
            this.properties.remove("ME");
        }
    }

    public void setPlaceholder(final boolean b) {
        if (b) {
            this.properties.setProperty("PLACEHOLDER", Boolean.toString(b));
        } else {
            this.properties.remove("PLACEHOLDER");
        }
    }

    public boolean isPlaceholder() {
        return this.isPropertyTrue("PLACEHOLDER");
    }

    public void setBlacklisted(final boolean b) {
        if (b) {
            this.properties.setProperty("BLACKLISTED", Boolean.toString(b));
        } else {
            this.properties.remove("BLACKLISTED");
        }
    }

    public boolean isBlacklisted() {
        return this.isPropertyTrue("BLACKLISTED");
    }

    /**
     * @return the restoreServer
     */
    public boolean isRestoreServer() {
        return this.isPropertyTrue("RSERVER");
    }

    /**
     * @param b the restoreServer to set
     */
    public void setRestoreServer(final boolean b) {
        if (b) {
            // Each server or provider role setter marks the computer as host and clears CPC; the
            // same pattern repeats in the three setters below.
            this.setHost(true);
            this.properties.setProperty("RSERVER", Boolean.toString(b));
            this.setCpc(false);
        } else {
            this.properties.remove("RSERVER");
        }
    }

    /**
     * @return storageServer
     */
    public boolean isStorageServer() {
        return this.isPropertyTrue("SSERVER");
    }

    /**
     * @param b the storageServer to set
     */
    public void setStorageServer(final boolean b) {
        if (b) {
            this.setHost(true);
            this.properties.setProperty("SSERVER", Boolean.toString(b));
            this.setCpc(false);
        } else {
            this.properties.remove("SSERVER");
        }
    }

    public boolean isProviderAuthority() {
        return this.isPropertyTrue("PROVAUTH");
    }

    public void setProviderAuthority(final boolean b) {
        if (b) {
            this.setHost(true);
            this.properties.setProperty("PROVAUTH", Boolean.toString(b));
            this.setCpc(false);
        } else {
            this.properties.remove("PROVAUTH");
        }
    }

    public boolean isProviderDestination() {
        return this.isPropertyTrue("PROVDEST");
    }

    public void setProviderDestination(final boolean b) {
        if (b) {
            this.setHost(true);
            this.properties.setProperty("PROVDEST", Boolean.toString(b));
            this.setCpc(false);
        } else {
            this.properties.remove("PROVDEST");
        }
    }

    public Long getProviderAuthorityGuid() {
        final Long result = this.getLong("PROVAUTHGUID");
        return result;
    }

    public void setProviderAuthorityGuid(final long providerAuthorityGuid) {
        this.properties.setProperty("PROVAUTHGUID", Long.toString(providerAuthorityGuid));
    }

    public Long getAuthorityGuid() {
        final Long result = this.getLong("AUTHGUID");
        return result;
    }

    /**
     * An AUTHGUID entry, when present, alone decides the answer; for example, AUTHGUID=7 on a
     * computer with guid 7 gives true. Only when it is absent is PROVAUTHGUID consulted, and then
     * only for a provider authority. Unparseable guids read as null and give false.
     */
    public boolean isAuthorityGuid() {
        final Long authorityGuid = getAuthorityGuid();
        if (authorityGuid != null) {
            return authorityGuid.longValue() == getGuid();
        }

        if (isProviderAuthority()) {
            final Long providerAuthorityGuid = getProviderAuthorityGuid();
            if (providerAuthorityGuid != null) {
                return providerAuthorityGuid.longValue() == getGuid();
            }
        }

        return false;
    }

    public void setAuthorityGuid(final long authGuid) {
        // When assertions are enabled, the computer must already be CPC, because setCpc(false)
        // removes this entry anyway.
        assert isCpc();
        this.properties.setProperty("AUTHGUID", Long.toString(authGuid));
    }

    public Long getNodeGuid() {
        final Long result = this.getLong("NODEGUID");
        return result;
    }

    public void setNodeGuid(final long nodeGuid) {
        this.properties.setProperty("NODEGUID", Long.toString(nodeGuid));
    }

    public Long getDestinationGuid() {
        final Long result = this.getLong("DESTGUID");
        return result;
    }

    public void setDestinationGuid(final long destinationGuid) {
        this.properties.setProperty("DESTGUID", Long.toString(destinationGuid));
    }

    public Long getPreviousGuid() {
        final Long result = this.getLong("PREVGUID");
        return result;
    }

    public void setPreviousGuid(final long previousGuid) {
        this.properties.setProperty("PREVGUID", Long.toString(previousGuid));
    }

    public DisconnectedCode getDisconnectedCode() {
        // A missing entry defaults to NONE. A stored name that is not a constant makes valueOf
        // throw IllegalArgumentException.
        final String value = this.getProperty("DCODE", DisconnectedCode.NONE.name());
        final DisconnectedCode code = DisconnectedCode.valueOf(value);
        return code;
    }

    public void setDisconnectedCode(final DisconnectedCode code) {
        // Null is stored as NONE, so the getter never sees a missing entry after a set.
        this.setProperty("DCODE", (code == null ? DisconnectedCode.NONE : code).name());
    }

    public long getReconnectTime() {
        final String value = this.getProperty("RTIME", "0");
        // A missing entry reads as 0. Non-numeric text throws NumberFormatException.
        return Long.parseLong(value);
    }

    public void setReconnectTime(final long time) {
        this.setProperty("RTIME", "" + time);
    }

    public void setBackupCode(final String lBackupCode) {
        this.backupCode = lBackupCode;
    }

    public String getBackupCode() {
        return backupCode;
    }

    public void setDataKeyChecksum(final MD5Value dataKeyChecksum) {
        this.dataKeyChecksum = dataKeyChecksum;
    }

    public MD5Value getDataKeyChecksum() {
        return this.dataKeyChecksum;
    }

    private String getDataKeyChecksumHex() {
        // Null when no checksum is set, so writeNext leaves the field empty and JSON writes null.
        return dataKeyChecksum != null ? dataKeyChecksum.asHex() : null;
    }

    public String toProperty() {
        // Field order is fixed and must match fromProperty: guid, name, address, port, userId,
        // self, own, cpc, target, source, availableTarget, connected time, deleted, offered bytes,
        // backup code, checksum hex, parent guid, blocked, properties, host.
        final StringBuffer flat = new StringBuffer();
        flat.append(this.getGuid());
        writeNext(flat, getName());
        writeNext(flat, getAddress());
        flat.append(PROPERTY_SEP).append(this.getPort());
        flat.append(PROPERTY_SEP).append(this.getUserId());
        writeNext(flat, String.valueOf(this.isSelf()));
        writeNext(flat, String.valueOf(this.isOwn()));
        writeNext(flat, String.valueOf(this.isCpc()));
        writeNext(flat, String.valueOf(this.isTarget()));
        writeNext(flat, String.valueOf(this.isSource()));
        writeNext(flat, String.valueOf(this.isAvailableTarget()));
        // The raw field is written, not the getter, so a self computer stores 0 rather than the
        // current time.
        writeNext(flat, String.valueOf(this.connectedTimeInMillis));
        writeNext(flat, String.valueOf(this.isDeleted()));
        writeNext(flat, String.valueOf(this.getOfferedBytesOnTarget()));
        writeNext(flat, getBackupCode());
        writeNext(flat, getDataKeyChecksumHex());
        writeNext(flat, parentGuid != null ? String.valueOf(parentGuid) : null);
        writeNext(flat, String.valueOf(this.isBlocked()));
        // The properties string is appended directly, without the comma and pipe substitution that
        // writeNext applies, and is read back as a single field by AppUtil.fromString.
        flat.append(PROPERTY_SEP).append(AppUtil.toString(this.properties));
        writeNext(flat, String.valueOf(this.isHost()));
        return flat.toString();
    }

    /**
     * Rebuilds a computer from a toProperty line. Null or empty input returns null. A non-numeric
     * first field throws NumberFormatException, because that parse sits outside the try.
     */
    public static Computer fromProperty(final String property) {
        Computer c = null;
        if (!LangUtils.hasValue(property)) {
            return c;
        }
        // String.split drops trailing empty fields, so a line may be shorter than the full layout.
        // readNext then throws at the first missing index, the catch below ends parsing, and the
        // remaining fields keep their defaults.
        final String[] values = property.trim().split(PROPERTY_SEP);
        int next = 0;
        final long uid = Long.parseLong(values[next++].trim());
        c = new Computer(uid);
        try {
            String v;
            c.setName(readNext(values, next++));
            c.setAddress(readNext(values, next++));
            v = readNext(values, next++);
            if (LangUtils.hasValue(v)) {
                c.setPort(Integer.parseInt(v));
            }
            v = readNext(values, next++);
            if (LangUtils.hasValue(v)) {
                c.setUserId(Integer.parseInt(v));
            }
            v = readNext(values, next++);
            if (LangUtils.hasValue(v)) {
                final boolean b = Boolean.parseBoolean(v);
                if (b) {
                    // Only true values are applied: self pulls in own and clears CPC, while a
                    // later true CPC field removes OWN and ME again.
                    c.setSelf(true);
                }
            }
            v = readNext(values, next++);
            if (LangUtils.hasValue(v)) {
                final boolean b = Boolean.parseBoolean(v);
                if (b) {
                    c.setOwn(true);
                }
            }
            v = readNext(values, next++);
            if (LangUtils.hasValue(v)) {
                final boolean b = Boolean.parseBoolean(v);
                if (b) {
                    c.setCpc(true);
                }
            }
            v = readNext(values, next++);
            if (LangUtils.hasValue(v)) {
                // Assigned directly instead of through setTarget, because availableTarget is read
                // two fields later and the setter's assertion would otherwise fail.
                c.target = Boolean.parseBoolean(v);
            }
            v = readNext(values, next++);
            if (LangUtils.hasValue(v)) {
                c.setSource(Boolean.parseBoolean(v));
            }
            v = readNext(values, next++);
            if (LangUtils.hasValue(v)) {
                c.availableTarget = Boolean.parseBoolean(v);
            }
            v = readNext(values, next++);
            if (LangUtils.hasValue(v)) {
                try {
                    // Accepts either a millisecond count or a true/false word; true becomes the
                    // current time. The setter ignores the value when self is already set from
                    // field 5.
                    c.setConnectedTimeInMillis(Long.parseLong(v));
                } catch (NumberFormatException e) {
                    final boolean connected = Boolean.parseBoolean(v);
                    c.setConnectedTimeInMillis(connected ? Time.getNowInMillis() : 0);
                }
            }
            v = readNext(values, next++);
            if (LangUtils.hasValue(v)) {
                c.setDeleted(Boolean.parseBoolean(v));
            }
            v = readNext(values, next++);
            if (LangUtils.hasValue(v)) {
                c.setOfferedBytesOnTarget(Long.parseLong(v));
            }
            v = readNext(values, next++);
            if (LangUtils.hasValue(v)) {
                c.setBackupCode(v);
            }
            v = readNext(values, next++);
            if (LangUtils.hasValue(v)) {
                final byte[] bytes = ByteArray.fromHex(v);
                // The hex text of toProperty is turned back into the MD5 bytes.
                c.setDataKeyChecksum(new MD5Value(bytes));
            }
            v = readNext(values, next++);
            if (LangUtils.hasValue(v)) {
                c.setParentGuid(new Long(v));
            }
            v = readNext(values, next++);
            if (LangUtils.hasValue(v)) {
                c.setBlocked(Boolean.parseBoolean(v));
            }
            v = readNext(values, next++);
            if (LangUtils.hasValue(v)) {
                final Properties props = AppUtil.fromString(v);
                // setProperties replaces every property, including the CPC, OWN and ME flags set
                // from fields 5 to 7, so the stored properties decide the final role flags.
                c.setProperties(props);
            }
            v = readNext(values, next++);
            if (LangUtils.hasValue(v)) {
                final boolean b = Boolean.parseBoolean(v);
                if (b) {
                    // Read last so the host flag is not undone by the flag setters above.
                    // setCpc(true) would set it anyway.
                    c.setHost(true);
                }
            }
        } catch (IndexOutOfBoundsException e) {
            // no more items
        }

        // With assertions enabled, these check the role rules the setters maintain: CPC excludes
        // own, self implies own, target needs availableTarget, and a backup code exists only on
        // own computers.
        assert (!c.isCpc() || !c.isOwn());
        assert (!c.isSelf() || c.isOwn());
        assert (!c.isTarget() || c.isAvailableTarget());
        assert (c.isOwn() || !LangUtils.hasValue(c.getBackupCode()));

        return c;
    }

    private static String readNext(final String[] values, final int next) throws IndexOutOfBoundsException {
        // Reading past the end is signalled by an exception that fromProperty catches to stop
        // parsing.
        if (values.length <= next) {
            throw new IndexOutOfBoundsException();
        }

        String v = values[next];
        if (v != null) {
            v = v.trim();
        }
        if (LangUtils.hasValue(v)) {
            // Reverses the writeNext escaping, turning each "{!}" back into "|".
            v = v.replaceAll("\\{\\!\\}", "\\|");
        }
        if (NULL.equals(v)) {
            v = null;
        }
        return v;
    }

    /**
     * Always writes the separator; a null or empty value leaves the field empty. Example: "a, b|c"
     * first becomes "a b|c" by the ", " rule, then "a b{!}c" after pipe escaping. Any remaining
     * bare commas become spaces, so commas do not survive the round trip.
     */
    private static void writeNext(final StringBuffer flat, final String value) {
        flat.append(PROPERTY_SEP);
        if (LangUtils.hasValue(value)) {
            flat.append(value.replaceAll(PROPERTY_SEP + " ", " ").replaceAll(PROPERTY_SEP, " ").replaceAll("\\|",
                    "\\{\\!\\}"));
        }
    }

    @Override
    public Object clone() {
        try {
            final Computer clone = (Computer) super.clone();
            // Gives the clone its own Properties so flag changes on one copy do not affect the
            // other. Other reference fields, such as the checksum, are shared by the shallow
            // super.clone.
            clone.properties = new Properties();
            clone.properties.putAll(this.properties);
            return clone;
        } catch (CloneNotSupportedException e) {
            throw new InternalError(); // we can't clone here
        }
    }

    public static long generateId() {
        return UniqueId.generateId();
    }

    @Override
    public String toString() {
        final StringBuffer buffer = new StringBuffer();
        // Uses the overridden hashCode, so the number shown changes whenever compared fields
        // change.
        buffer.append(LangUtils.getClassShortName(getClass())).append("@").append(hashCode()).append("[");
        buffer.append("guid=").append(this.getGuid());
        if (this.isPlaceholder()) {
            buffer.append(", PLACEHOLDER");
        }
        buffer.append(", name=").append(this.getDisplayName());
        if (this.parentGuid != null) {
            buffer.append(", parentGuid=").append(this.parentGuid);
        }
        final Long authGuid = getAuthorityGuid();
        if (authGuid != null) {
            buffer.append(", authorityGuid=").append(authGuid);
        }
        final Long nodeGuid = getNodeGuid();
        if (nodeGuid != null) {
            buffer.append(", nodeGuid=").append(nodeGuid);
        }
        final Long destinationGuid = getDestinationGuid();
        if (destinationGuid != null) {
            buffer.append(", destinationGuid=").append(destinationGuid);
        }
        final Long previousGuid = getPreviousGuid();
        if (previousGuid != null) {
            buffer.append(", previousGuid=").append(previousGuid);
        }
        buffer.append(", fullAddress=").append(this.getFullAddress());
        buffer.append(", publicAddress=").append(this.getPublicAddress());
        buffer.append(", userId=").append(this.getUserId());
        if (this.isSelf()) {
            buffer.append(", self");
        }
        if (this.isOwn()) {
            buffer.append(", own");
        }
        if (this.isCpc()) {
            buffer.append(", cpc");
        }
        if (this.isHost()) {
            buffer.append(", host");
        }
        if (this.isRestoreServer()) {
            buffer.append(", restoreServer");
        }
        if (this.isStorageServer()) {
            buffer.append(", storageServer");
        }
        if (this.isProviderAuthority()) {
            buffer.append(", providerAuthority");
        }
        if (this.isProviderDestination()) {
            buffer.append(", providerDestination");
        }
        final Long providerAuthorityGuid = getProviderAuthorityGuid();
        if (providerAuthorityGuid != null) {
            buffer.append(", providerAuthorityGuid=").append(providerAuthorityGuid);
        }
        if (this.isSource()) {
            buffer.append(", source");
        }
        if (this.isTarget()) {
            buffer.append(", target");
        }
        if (this.isAvailableTarget()) {
            buffer.append(", availableTarget");
        }
        if (this.isConnected()) {
            buffer.append(", connected");
        } else {
            buffer.append(", disconnected");
        }
        if (this.isDeleted()) {
            buffer.append(", deleted");
        }
        if (this.blocked) {
            buffer.append(", blocked");
        }
        if (this.isTransportPublicKeyRequestable()) {
            buffer.append(", transportPbKRequestable");
        }
        final X509PublicKey tp = this.getTransportPublicKey();
        if (tp != null) {
            buffer.append(", transportPbK=").append(tp);
        }
        if (this.dataKeyChecksum != null) {
            buffer.append(", dataKeyChecksum=").append(this.dataKeyChecksum.asHex());
        }
        buffer.append(" ]");
        return buffer.toString();
    }

    /**
     * Builds a JSON object of the main fields plus a nested "properties" object. The name uses
     * getDisplayName and the connected time uses the getter, so a self computer reports the
     * current time.
     */
    public String toJSONString() {
        final StringWriter w = new StringWriter();
        try {
            final JSONWriter json = new JSONWriter(w);
            json.object();
            json.key("guid").value(this.getGuid());
            json.key("name").value(this.getDisplayName());
            json.key("address").value(this.getAddress());
            json.key("port").value(this.getPort());
            json.key("userId").value(this.getUserId());
            json.key("self").value(this.isSelf());
            json.key("own").value(this.isOwn());
            json.key("cpc").value(this.isCpc());
            json.key("target").value(this.isTarget());
            json.key("source").value(this.isSource());
            json.key("availableTarget").value(this.isAvailableTarget());
            json.key("connectedTimeInMillis").value(this.getConnectedTimeInMillis());
            json.key("offeredBytesOnTarget").value(this.getOfferedBytesOnTarget());
            json.key("backupCode").value(this.getBackupCode());
            json.key("dataKeyChecksumHex").value(this.getDataKeyChecksumHex());
            json.key("parentGuid").value(this.getParentGuid());
            json.key("blocked").value(this.isBlocked());
            json.key("properties").object();
            for (final Object element : this.properties.keySet()) {
                final String key = (String) element;
                final String value = this.properties.getProperty(key);
                json.key(key).value(value);
            }
            json.endObject();
            json.endObject();
        } catch (JSONException e) {
            // On a JSON error the method logs and still returns whatever text was written before
            // the failure.
            log.warn("Unable to write Computer as JSON. " + e.getMessage(), e);
        } finally {
            IOUtil.close(w);
        }
        return w.toString();
    }

    @Override
    public int hashCode() {
        // 1231 and 1237 are the conventional hashes of true and false. The transient connection
        // time is excluded here and in equals, so connecting and disconnecting never change
        // equality. Changing any included field, or the live properties, changes the hash of an
        // object already stored in a hash-based collection.
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + (this.availableTarget ? 1231 : 1237);
        result = prime * result + (this.backupCode == null ? 0 : this.backupCode.hashCode());
        result = prime * result + (this.blocked ? 1231 : 1237);
        result = prime * result + (this.dataKeyChecksum == null ? 0 : this.dataKeyChecksum.hashCode());
        result = prime * result + (this.deleted ? 1231 : 1237);
        result = prime * result + (this.name == null ? 0 : this.name.hashCode());
        result = prime * result + (int) (this.offeredBytesOnTarget ^ (this.offeredBytesOnTarget >>> 32));
        result = prime * result + (this.parentGuid == null ? 0 : this.parentGuid.hashCode());
        result = prime * result + ((this.properties != null) ? this.properties.hashCode() : 0);
        result = prime * result + (this.source ? 1231 : 1237);
        result = prime * result + (this.target ? 1231 : 1237);
        result = prime * result + this.userId;
        return result;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        // Delegates the location comparison to the superclass first, then compares every persisted
        // field and the full properties map.
        if (!super.equals(obj)) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final Computer other = (Computer) obj;
        if (this.availableTarget != other.availableTarget) {
            return false;
        }
        if (this.backupCode == null) {
            if (other.backupCode != null) {
                return false;
            }
        } else if (!this.backupCode.equals(other.backupCode)) {
            return false;
        }
        if (this.blocked != other.blocked) {
            return false;
        }
        if (this.dataKeyChecksum == null) {
            if (other.dataKeyChecksum != null) {
                return false;
            }
        } else if (!this.dataKeyChecksum.equals(other.dataKeyChecksum)) {
            return false;
        }
        if (this.deleted != other.deleted) {
            return false;
        }
        if (this.name == null) {
            if (other.name != null) {
                return false;
            }
        } else if (!this.name.equals(other.name)) {
            return false;
        }
        if (this.offeredBytesOnTarget != other.offeredBytesOnTarget) {
            return false;
        }
        if (this.parentGuid == null) {
            if (other.parentGuid != null) {
                return false;
            }
        } else if (!this.parentGuid.equals(other.parentGuid)) {
            return false;
        }
        if (this.properties == null) {
            if (other.properties != null) {
                return false;
            }
        } else if (!this.properties.equals(other.properties)) {
            return false;
        }
        if (this.source != other.source) {
            return false;
        }
        if (this.target != other.target) {
            return false;
        }
        if (this.userId != other.userId) {
            return false;
        }
        return true;
    }

    //
    // IProtobufSerializable implementation
    //

    public Message toProtobuf() {
        final CommonMessages.Computer.Builder builder = CommonMessages.Computer.newBuilder();
        // The inherited location is serialized by the superclass and embedded as a nested message.
        builder.setSecurePeerLocation((PeerMessages.PeerLocation) super.toProtobuf());
        if (this.parentGuid != null) {
            builder.setParentGuid(this.parentGuid);
        }
        // Optional message fields are set only when non-null, because protobuf builders reject
        // null values. The connection time is not sent.
        if (this.name != null) {
            builder.setName(this.name);
        }
        builder.setUserId(this.userId);
        builder.setSource(this.source);
        builder.setAvailableTarget(this.availableTarget);
        builder.setTarget(this.target);
        builder.setOfferedBytesOnTarget(this.offeredBytesOnTarget);
        builder.setDeleted(this.deleted);
        builder.setBlocked(this.blocked);
        if (this.backupCode != null) {
            builder.setBackupCode(this.backupCode);
        }
        if (this.dataKeyChecksum != null) {
            builder.setDataKeyChecksum(ByteString.copyFrom(this.dataKeyChecksum.array()));
        }
        if (this.properties != null) {
            // Each property becomes a key-value pair with the value encoded as UTF-8 bytes.
            // fromProtobuf decodes it the same way.
            for (final Object key : Collections.list(this.properties.propertyNames())) {
                final UtilsMessages.KeyValuePair.Builder kvPair = UtilsMessages.KeyValuePair.newBuilder();
                kvPair.setKey(key.toString()).setValue(
                        ByteString.copyFromUtf8(this.properties.getProperty((String) key)));
                builder.addProperties(kvPair);
            }
        }

        assert builder.isInitialized();

        return builder.build();
    }

    public void fromProtobuf(final Message message) throws ProtoException {
        // Rejects null or any message that is not a Computer message before casting.
        if ((message == null) || !(message instanceof CommonMessages.Computer)) {
            throw new ProtoException("Could not deserialize " + getClass().getName()
                    + ". The incoming protobuf message is invalid.");
        }
        final CommonMessages.Computer incomingComputer = (CommonMessages.Computer) message;
        // Only fields present in the message overwrite current values; absent fields leave this
        // object unchanged.
        if (incomingComputer.hasSecurePeerLocation()) {
            super.fromProtobuf(incomingComputer.getSecurePeerLocation());
        }
        if (incomingComputer.hasParentGuid()) {
            this.parentGuid = incomingComputer.getParentGuid();
        }
        if (incomingComputer.hasName()) {
            this.name = incomingComputer.getName();
        }
        if (incomingComputer.hasUserId()) {
            this.userId = incomingComputer.getUserId();
        }
        if (incomingComputer.hasSource()) {
            this.source = incomingComputer.getSource();
        }
        if (incomingComputer.hasAvailableTarget()) {
            this.availableTarget = incomingComputer.getAvailableTarget();
        }
        if (incomingComputer.hasTarget()) {
            this.target = incomingComputer.getTarget();
        }
        if (incomingComputer.hasOfferedBytesOnTarget()) {
            this.offeredBytesOnTarget = incomingComputer.getOfferedBytesOnTarget();
        }
        if (incomingComputer.hasDeleted()) {
            this.deleted = incomingComputer.getDeleted();
        }
        if (incomingComputer.hasBlocked()) {
            this.blocked = incomingComputer.getBlocked();
        }
        if (incomingComputer.hasBackupCode()) {
            this.backupCode = incomingComputer.getBackupCode();
        }
        if (incomingComputer.hasDataKeyChecksum()) {
            this.dataKeyChecksum = new MD5Value(incomingComputer.getDataKeyChecksum().toByteArray());
        }
        // A message with properties replaces the Properties object itself rather than merging into
        // it. References obtained earlier from getProperties stop reflecting this computer, and a
        // message with no properties keeps the existing ones.
        if (incomingComputer.getPropertiesCount() > 0) {
            this.properties = new Properties();
            for (final UtilsMessages.KeyValuePair kvPair : incomingComputer.getPropertiesList()) {
                this.properties.setProperty(kvPair.getKey(), kvPair.getValue().toStringUtf8());
            }
        }
    }
}
