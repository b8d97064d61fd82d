/*
 * Holds a backup source's account identity as one immutable, serializable value: user and
 * organization details, password, source and target guids, and optional key material. getChecksum
 * packs every field into a single byte buffer and returns its MD5 digest, so instances with equal
 * field contents give the same checksum. toString gives a log form that masks the password and
 * shows only the data key's length.
 */
package com.renrilin.backup.identity;

import com.renrilin.backup.SecureDataKey;
import com.renrilin.crashplan.android.model.SecurityKeyType;
import com.renrilin.crypto.MD5Value;
import com.renrilin.utils.Utf8;
import com.twmacinta.util.MD5;

import java.io.Serializable;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public class BackupSourceIdentityProperties implements Serializable
{
    /**
     * Pinned serialVersionUID; changing it makes previously serialized instances fail to
     * deserialize.
     */
    private static final long serialVersionUID = 7862832822455601087L;
    private final String username;
    private final String email;
    private final String orgName;
    private final int orgId;
    private final int parentOrgId;
    private final String userPassword;
    private final long sourceGuid;
    private final long targetGuid;
    /**
     * These three fields are optional in getChecksum: when null, each contributes no bytes at all
     * rather than a placeholder.
     */
    private final SecurityKeyType securityKeyType;
    private final MD5Value dataKeyChecksum;
    private final SecureDataKey secureDataKey;

    /**
     * Arguments are stored as given, with no null checks; null strings and null optional fields
     * are handled later by getChecksum and toString.
     */
    public BackupSourceIdentityProperties(String username, String email, String orgName, int orgId, int parentOrgId,
        String userPassword, long sourceGuid, long targetGuid, SecurityKeyType securityKeyType,
        MD5Value dataKeyChecksum, SecureDataKey secureDataKey)
    {
        super();
        this.username = username;
        this.email = email;
        this.orgName = orgName;
        this.orgId = orgId;
        this.parentOrgId = parentOrgId;
        this.userPassword = userPassword;
        this.sourceGuid = sourceGuid;
        this.targetGuid = targetGuid;
        this.securityKeyType = securityKeyType;
        this.dataKeyChecksum = dataKeyChecksum;
        this.secureDataKey = secureDataKey;
    }

    public String getUsername()
    {
        return username;
    }

    public String getEmail()
    {
        return email;
    }

    public String getOrgName()
    {
        return orgName;
    }

    public int getOrgId()
    {
        return orgId;
    }

    public int getParentOrgId()
    {
        return parentOrgId;
    }

    public String getUserPassword()
    {
        return userPassword;
    }

    public long getSourceGuid()
    {
        return sourceGuid;
    }

    public long getTargetGuid()
    {
        return targetGuid;
    }

    public SecurityKeyType getSecurityKeyType()
    {
        return securityKeyType;
    }

    public MD5Value getDataKeyChecksum()
    {
        return dataKeyChecksum;
    }

    public SecureDataKey getSecureDataKey()
    {
        return secureDataKey;
    }

    /**
     * The digest is recomputed on every call from the current fields; final, so subclasses cannot
     * change the byte layout the checksum depends on.
     */
    public final MD5Value getChecksum()
    {
        // Null strings become empty arrays, so a null field and an empty string hash the same.
        byte[] usernameBytes, emailBytes, orgNameBytes, userPasswordBytes;
        if (username != null) {
            usernameBytes = Utf8.getBytes(username);
        }
        else {
            usernameBytes = new byte[0];
        }
        if (email != null) {
            emailBytes = Utf8.getBytes(email);
        }
        else {
            emailBytes = new byte[0];
        }
        if (orgName != null) {
            orgNameBytes = Utf8.getBytes(orgName);
        }
        else {
            orgNameBytes = new byte[0];
        }
        if (userPassword != null) {
            userPasswordBytes = Utf8.getBytes(userPassword);
        }
        else {
            userPasswordBytes = new byte[0];
        }
        
        // The size must match the puts below exactly or a put overflows; e.g. username "ab" with
        // the other strings and optional fields null gives 2 + 4 + 4 + 8 + 8 = 26 bytes, and
        // adding a key type and data key checksum makes it 26 + 1 + 16 = 43.
        int length = usernameBytes.length + emailBytes.length + orgNameBytes.length + 4 + 4
            + userPasswordBytes.length + 8 + 8 + (securityKeyType != null ? 1 : 0)
            + (dataKeyChecksum != null ? 16 : 0) + (secureDataKey != null ? secureDataKey.length() : 0);
        ByteBuffer b = ByteBuffer.allocate(length);
        // Strings are written back to back with no length prefix, so field order is part of the
        // checksum layout.
        b.put(usernameBytes);
        b.put(emailBytes);
        b.put(orgNameBytes);
        // Ints and longs are written big-endian, the ByteBuffer default.
        b.putInt(orgId);
        b.putInt(parentOrgId);
        b.put(userPasswordBytes);
        b.putLong(sourceGuid);
        b.putLong(targetGuid);
        if (securityKeyType != null) {
            // The key type contributes only its one-byte id.
            b.put(securityKeyType.id());
        }
        if (dataKeyChecksum != null) {
            // The size formula reserves 16 bytes here and secureDataKey.length() below, so these
            // arrays must have exactly those lengths for the buffer to fit.
            b.put(dataKeyChecksum.array());
        }
        if (secureDataKey != null) {
            b.put(secureDataKey.array());
        }
        ((Buffer) b).flip();

        // array() returns the whole backing array, which allocate sized to exactly the written
        // bytes, so the digest covers every field.
        return new MD5Value(MD5.generateChecksum(b.array()));
    }

    @Override
    public String toString()
    {
        StringBuilder buffer = new StringBuilder();
        buffer.append("BackupSourceIdentityProperties[");
        buffer.append("username = ").append(username);
        buffer.append(", email = ").append(email);
        buffer.append(", orgName = ").append(orgName);
        buffer.append(", orgId = ").append(orgId);
        buffer.append(", parentOrgId = ").append(parentOrgId);
        // the password itself is never written out
        buffer.append(", userPassword = ").append(userPassword != null ? "****" : null);
        buffer.append(", sourceGuid = ").append(sourceGuid);
        buffer.append(", targetGuid = ").append(targetGuid);
        buffer.append(", securityKeyType = ").append(securityKeyType);
        buffer.append(", dataKeyChecksum = ").append(dataKeyChecksum);
        // Only the key's length is logged, never its contents.
        buffer.append(", secureDataKey.length = ").append(secureDataKey != null ? secureDataKey.length() : 0
        );
        buffer.append("]");
        return buffer.toString();
    }
}
