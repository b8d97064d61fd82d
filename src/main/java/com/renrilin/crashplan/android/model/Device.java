/*
 * Models a peer device: a network location, display fields, a list of host destinations, and a
 * Properties bag that holds most flags and guids as strings. Boolean flags are written with
 * Boolean.toString and read case-insensitively, and guid keys are parsed by getLongProperty, which
 * returns null for empty or unparsable text. The cpc state is kept in three places (the isCPC
 * field, the CPC property and the location's host flag); setCpc updates all three, while
 * setAsProviderAuthority clears only the first two. Many getters dereference location, so it must
 * be set before they are called. equals compares the locations' peer ids.
 */
package com.renrilin.crashplan.android.model;

import com.renrilin.crypto.MD5Value;
import com.renrilin.messaging.ILocation;
import com.renrilin.messaging.Location;
import com.renrilin.peer.SecurePeerLocation;
import com.renrilin.utils.LangUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class Device {
    private static final String TAG = Device.class.getSimpleName();


    public static final String PROPERTY_BLOCKED = "BLOCKED";
    public static final String PROPERTY_DATA_KEY_CHECKSUM = "DATA_KEY_CHECKSUM";

    private String percentComplete;
    private String lastBackup;
    private SecurePeerLocation location;
    private String name;
    private Long parentGuid;
    /**
     * Only set and read through its accessors; no other method here uses it.
     */
    private String backupCode;

    /**
     * Starts empty; addDestination appends copies, and setDestinations swaps in the caller's list.
     */
    private List<Destination> destinations = new ArrayList<Destination>();

    /**
     * One of two sources for isCpc; the CPC property is the other.
     */
    private boolean isCPC;
    /**
     * getProperty tolerates a null bag, but the setters that write to properties directly assume
     * it is non-null.
     */
    protected Properties properties = new Properties();

    private int userId;

    /**
     * Only the location is set; isCPC is false, userId 0, and properties and destinations start
     * empty.
     */
    public Device(SecurePeerLocation location) {
        this.location = location;
    }

    public Device(String percentComplete, String lastBackup, SecurePeerLocation location, Long parentGuid, String name, int userId, boolean isCPC, Properties properties) {
        this.percentComplete = percentComplete;
        this.lastBackup = lastBackup;
        this.location = location;
        this.parentGuid = parentGuid;
        this.name = name;
        this.userId = userId;
        this.isCPC = isCPC;
        // Keeps the caller's Properties object, not a copy.
        this.properties = properties;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPercentComplete() {
        return percentComplete;
    }

    public void setPercentComplete(String percentComplete) {
        this.percentComplete = percentComplete;
    }

    public String getLastBackup() {
        return lastBackup;
    }

    public void setLastBackup(String lastBackup) {
        this.lastBackup = lastBackup;
    }

    public void setLastBackup(long date) {
        // Zero or negative dates leave the old value in place; a positive value is boxed, and
        // DateFormat.format treats a Number as epoch milliseconds.
        if (date > 0) {
            lastBackup = getDateFormat().format(date);
        }
    }

    public SecurePeerLocation getLocation() {
        return location;
    }

    public void setLocation(SecurePeerLocation location) {
        this.location = location;
    }

    public long getGuid() {
        // The guid is the location's peer id.
        return location.getPeerId();
    }

    public Long getParentGuid() {
        return parentGuid;
    }

    public void setParentGuid(Long parentGuid) {
        this.parentGuid = parentGuid;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public long getClusterAuthorityGuid() {
        Long result = getLongProperty("AUTHGUID");
        // A missing or unparsable AUTHGUID reads as 0.
        return result == null ? 0 : result;
    }

    public String getBackupCode() {
        return backupCode;
    }

    public void setBackupCode(String backupCode) {
        this.backupCode = backupCode;
    }

    public void setTransportPublicKeyRequestable(boolean pkRequestable) {
        // This flag lives on the location, not in properties.
        location.setTransportPublicKeyRequestable(pkRequestable);
    }

    public MD5Value getDataKeyChecksum() {
        // Null when the property is absent; otherwise the stored hex is turned back into checksum
        // bytes.
        String privateKeyChecksum = properties.getProperty(PROPERTY_DATA_KEY_CHECKSUM);
        MD5Value checksum = null;
        if (privateKeyChecksum != null) {
            byte[] bytes = MD5Value.fromHex(privateKeyChecksum);
            checksum = new MD5Value(bytes);
        }
        return checksum;
    }

    public void setDataKeyChecksum(MD5Value checksum) {
        // checksum must be non-null; it is stored as hex, the form getDataKeyChecksum reads back.
        properties.setProperty(PROPERTY_DATA_KEY_CHECKSUM, checksum.asHex());
    }

    public boolean isRestoreServer() {
        // Boolean.valueOf returns true only for "true" in any case; a missing key gives false.
        return Boolean.valueOf(getProperty("RSERVER"));
    }

    public boolean isStorageServer() {
        return Boolean.valueOf(getProperty("SSERVER"));
    }

    public void setIsStorageServer(boolean isStorageNode) {
        properties.setProperty("SSERVER", Boolean.toString(isStorageNode));
    }

    public boolean isSelf() {
        return Boolean.valueOf(getProperty("ME"));
    }

    public boolean isChild() {
        // A null, zero or negative parent guid means not a child.
        return parentGuid != null && parentGuid > 0;
    }

    public boolean isDestination() {
        return false;
    }

    public boolean isHost() {
        // True when the location is marked host or either cpc source is set.
        return location.isHost() || isCpc();
    }

    public boolean isCpc() {
        return isCPC || isPropertyTrue("CPC");
    }

    public void setCpc(boolean isCPC) {
        // setCpc(false) writes "false" rather than removing the property, and also clears the
        // location's host flag.
        location.setHost(isCPC);
        this.isCPC = isCPC;
        properties.setProperty("CPC", Boolean.toString(isCPC));
    }

    public boolean isBlocked() {
        return isPropertyTrue(PROPERTY_BLOCKED);
    }

    public void setBlocked(boolean isBlocked) {
        properties.setProperty(PROPERTY_BLOCKED, Boolean.toString(isBlocked));
    }

    public boolean isProviderAuthority() {
        return isPropertyTrue("PROVAUTH");
    }

    public void setAsProviderAuthority() {
        properties.setProperty("PROVAUTH", Boolean.toString(true));
        // The location's host flag is left as it was, so isHost can still be true after an earlier
        // setCpc(true).
        properties.remove("CPC");
        isCPC = false;
    }

    public boolean isProviderDestination() {
        return isPropertyTrue("PROVDEST");
    }

    public void setAsProviderDestination() {
        properties.setProperty("PROVDEST", Boolean.toString(true));
    }

    public Long getProviderClusterGuid() {
        return getLongProperty("PROVAUTHGUID");
    }

    public void setProviderClusterGuid(long guid) {
        properties.setProperty("PROVAUTHGUID", String.valueOf(guid));
    }

    private Long getLongProperty(String key) {
        Long result = null;
        String ng = getProperty(key);
        // Empty or missing text returns null without parsing; a parse failure prints the stack
        // trace and also returns null.
        if (LangUtils.hasValue(ng)) {
            try {
                result = new Long(ng);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    public String getDisplayName() {
        // Falls back to the location address when the name has no value.
        return !LangUtils.hasValue(name) ? location.getAddress() : name;
    }

    public String getFullAddress() {
        return location.getAddress() + ":" + location.getPort();
    }

    public String getPublicAddress() {
        return getProperty("PA");
    }

    public ILocation getPublicLocation() {
        ILocation publicLocation = null;
        String publicAddress = getPublicAddress();
        if (LangUtils.hasValue(publicAddress)) {
            // A value with no colon borrows this device's own port; otherwise it is parsed as a
            // full address. For example, a PA with no colon and a location port of 4242 yields a
            // location on port 4242.
            if (publicAddress.indexOf(':') == -1) {
                publicLocation = new Location(publicAddress, location.getPort());
            } else {
                publicLocation = new Location(publicAddress);
            }
        }
        return publicLocation;
    }

    public void setPublicLocation(ILocation location) {
        if (location != null) {
            // Stores the full address, which getPublicLocation parses back; a null location
            // removes PA.
            properties.setProperty("PA", location.getFullAddress());
        } else {
            properties.remove("PA");
        }
    }

    public List<Destination> getDestinations() {
        return destinations;
    }

    public void setDestinations(List<Destination> destinations) {
        this.destinations = destinations;
    }

    public void addDestination(Destination destination) {
        // Destinations that are not hosts are dropped without notice; accepted ones are stored as
        // copies made by the copy constructor.
        if (destination.isHost()) {
            destinations.add(new Destination(destination));
        }
    }

    public Destination getDestinationByGuid(long guid) {
        for (Destination destination : destinations) {
            // Matches either the peer id or the DESTGUID value; the first match in list order
            // wins, and null means no match.
            if (destination.getGuid() == guid || destination.getDestinationGuid() == guid) {
                return destination;
            }
        }
        return null;
    }

    public Properties getProperties() {
        return properties;
    }

    public void setProperties(Properties properties) {
        this.properties = properties;
    }

    public String getProperty(String key) {
        return properties != null ? properties.getProperty(key) : null;
    }

    public String getProperty(String key, String defaultValue) {
        return properties != null ? properties.getProperty(key, defaultValue) : defaultValue;
    }

    public boolean isPropertyTrue(String lName) {
        // A missing key or a null bag gives false.
        return Boolean.TRUE.toString().equalsIgnoreCase(getProperty(lName));
    }

    public static SimpleDateFormat getDateFormat() {
        // Returns a new formatter on every call, so no SimpleDateFormat instance is shared between
        // threads.
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int singleResult = 1;
        // Only the location's own hashCode goes into the hash.
        singleResult = prime * singleResult + ((location == null) ? 0 : location.hashCode());
        return singleResult;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        Device other = (Device) obj;
        if (location == null) {
            if (other.location != null) {
                return false;
            }
        } else if (other.location == null || location.getPeerId() != other.getLocation().getPeerId()) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "Device [location=" + location + ", name=" + name + ", parentGuid=" + parentGuid + ", isCPC=" + isCPC + ", properties=" + properties + ", percentComplete=" + percentComplete +
                ", lastBackup=" + lastBackup + ", userId=" + userId + "]";
    }
}
