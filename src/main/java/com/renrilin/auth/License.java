/*
 * Holds a set of permission value strings and answers authorization checks by resolving them into
 * IPermission objects through PermissionUtils. The add and remove methods change the set under its
 * own lock and drop the cached list, which getPermissions rebuilds lazily under the same lock.
 * toString is final and delegates to tos, the hook subclasses extend to add fields. toProtobuf and
 * fromProtobuf map key, name, reference id and permissions to a UtilsMessages.License tagged as
 * LICENSE.
 */
package com.renrilin.auth;

import com.renrilin.perm.PermissionUtils;
import com.renrilin.protos.IProtobufSerializable;
import com.renrilin.protos.ProtoException;
import com.renrilin.protos.UtilsMessages;
import com.renrilin.utils.LangUtils;
import com.google.protobuf.Message;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Represents a licensed object with a set of permissions. Usually used to check authorization with a
 * specific permission, where one or more permissions authorize this license.
 */
public class License implements ILicense, IProtobufSerializable {
    /**
     * Nested holder for permission value strings referenced by name.
     */
    public interface Permission {
        public static final String SUPERUSER = "SUPERUSER";
    }


    private static final long serialVersionUID = -3663573021611479788L;

    private String name;
    private String key;
    
    /**
     * Stores IPermission.getValue() strings rather than objects, so duplicates collapse and
     * serialization keeps plain text; the set also serves as the lock guarding permsList.
     */
    private final Set<String> permissions = new HashSet<String>();
    /**
     * Lazily built cache of resolved permissions; null means stale, and because it is transient it
     * is rebuilt after Java deserialization.
     */
    private transient List<IPermission> permsList;

    private String referenceId;

    public License() {
    }

    public License(IPermission... permissions) {
        addPermissions(permissions);
    }

    /**
     * Clearing permsList inside the lock makes the next getPermissions call resolve the new
     * values.
     */
    public void addPermissions(Collection<IPermission> permissions) {
        synchronized (this.permissions) {
            for (IPermission permission : permissions) {
                this.permissions.add(permission.getValue());
            }
            permsList = null;
        }
    }

    public void addPermissions(IPermission... permissions) {
        synchronized (this.permissions) {
            for (IPermission perm : permissions) {
                this.permissions.add(perm.getValue());
            }
            permsList = null;
        }
    }

    /**
     * Values not present in the set are ignored.
     */
    public void removePermissions(IPermission... permissions) {
        synchronized (this.permissions) {
            for (IPermission perm : permissions)
                this.permissions.remove(perm.getValue());
            permsList = null;
        }
    }

    /**
     * Resolution goes through getPermissions, so only values PermissionUtils can resolve count
     * toward authorization.
     */
    public boolean isAuthorized(IPermission requiredPermission) {
        return PermissionUtils.isAuthorized(requiredPermission, getPermissions());
    }

    public List<IPermission> getPermissions() {
        synchronized (permissions) {
            // Values for which PermissionUtils.getPermission returns null are skipped, so the list
            // can be shorter than the set. The returned list is the cache itself and is shared by
            // all callers until the next change.
            if (permsList == null) {
                permsList = new ArrayList<IPermission>();
                for (String s : permissions) {
                    IPermission perm = PermissionUtils.getPermission(s);
                    if (perm != null) {
                        permsList.add(perm);
                    }
                }
            }
            return permsList;
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getKey() {
        return key;
    }
    
    public void setKey(String key) {
        this.key = key;
    }

    protected String getReferenceId() {
        return referenceId;
    }

    protected void setReferenceId(String referenceId) {
        this.referenceId = referenceId;
    }

    protected String toStringPermissions() {
        synchronized (permissions) {
            return String.valueOf(permissions);
        }
    }

    @Override
    public final String toString() {
        StringBuffer buffer = new StringBuffer();
        // Output looks like ShortName@hash[ ref, key=..., permissions=[...] ], with any subclass
        // fields appended by tos.
        buffer.append(LangUtils.getClassShortName(getClass())).append("@").append(hashCode()).append("[ ");
        tos(buffer);
        buffer.append(" ]");
        return buffer.toString();
    }

    protected void tos(StringBuffer buffer) {
        String s = getReferenceId();
        if (s == null) {
            // A missing reference id prints as na.
            s = "na";
        }
        buffer.append(s);
        // the all-zero key is not printed
        if (LangUtils.hasValue(getKey()) && !"0000000000000000".equals(getKey())) {
            buffer.append(", key=" + key);
        }
        buffer.append(", permissions=" + toStringPermissions());
    }

    @Override
    public Message toProtobuf() {
        // Null fields are left unset so that fromProtobuf's has checks can tell them apart from
        // empty strings.
        UtilsMessages.License.Builder builder = UtilsMessages.License.newBuilder();
        builder.setLicenseType(UtilsMessages.LicenseType.LICENSE);
        if (key != null) {
            builder.setKey(key);
        }
        if (name != null) {
            builder.setName(name);
        }
        if(referenceId != null){
            builder.setReferenceId(referenceId);
        }
        if(permissions != null){
            builder.addAllPermissions(permissions);
        }
        return builder.build();
    }

    @Override
    public void fromProtobuf(Message message) throws ProtoException {
        // Rejects null and non-License messages before casting.
        if (message == null || !(message instanceof UtilsMessages.License)) {
            throw new ProtoException("Could not deserialize " + getClass().getCanonicalName() + " . The incoming protobuf message is invalid.");
        }
        UtilsMessages.License incomingLicense = (UtilsMessages.License) message;
        // Fields the message lacks keep their current values rather than being cleared.
        if (incomingLicense.hasKey()) {
            this.key = incomingLicense.getKey();
        }
        if (incomingLicense.hasName()) {
            this.name = incomingLicense.getName();
        }
        if (incomingLicense.hasReferenceId()) {
            this.referenceId = incomingLicense.getReferenceId();
        }
        // An empty permission list leaves the existing set unchanged; a non-empty one replaces it
        // entirely.
        if(incomingLicense.getPermissionsCount() > 0) {
            permissions.clear();
            for (String p : incomingLicense.getPermissionsList()) {
                this.permissions.add(p);
            }
        }
    }
}
