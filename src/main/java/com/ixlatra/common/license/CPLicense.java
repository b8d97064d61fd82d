/*
 * Represents a license whose type (TRIAL, FREE, PLUS or PRO) is read from a reference id and which
 * can hold nested child licenses. Authorization asks the inherited expiring-license check first
 * and falls back to the children, and getValidPermissions gathers candidate permissions from
 * itself, its base license and its children before keeping only those that pass that check.
 * Protobuf conversion writes the base fields and then each child in turn, tagged with a license
 * type, so reading the message back rebuilds the same kind of object for each child, nesting
 * included.
 */
package com.ixlatra.common.license;

import com.renrilin.auth.ExpireLicense;
import com.renrilin.auth.ILicense;
import com.renrilin.auth.IPermission;
import com.renrilin.auth.License;
import com.renrilin.protos.IProtobufSerializable;
import com.renrilin.protos.ProtoException;
import com.renrilin.protos.UtilsMessages;
import com.renrilin.utils.LangUtils;
import com.google.protobuf.Message;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class CPLicense extends ExpireLicense implements IProtobufSerializable {

    private static final long serialVersionUID = -7804442204127214901L;

    public enum Type {
        TRIAL, FREE, PLUS, PRO
    };

    public static final String FREE_KEY = "0000000000000000";

    /**
     * Child licenses in insertion order; addLicense and fromProtobuf append to this list, and
     * nothing here ever removes from it.
     */
    private final List<ILicense> childLicenses = new ArrayList<>();

    // Legacy fallback for the license type when the base reference id is empty.
    @Deprecated
    private String referenceId;
    @Deprecated
    private Integer numberOfDays;


    public CPLicense() {
    }

    public CPLicense(IPermission... permissions) {
        super(permissions);
    }

    /**
     * Get the type of license
     *
     * @return Type
     */
    public Type getType() {
        Type type;
        // The inherited reference id wins; the deprecated field is only read when the inherited
        // one has no value.
        String typeStr = LangUtils.hasValue(super.getReferenceId()) ? super.getReferenceId() : this.referenceId;
        if (!LangUtils.hasValue(typeStr)) {
            type = Type.FREE;
        } else {
            try {
                // An exact enum name such as "PRO" maps directly; any other text makes valueOf
                // throw and drops into the fallback below.
                type = Type.valueOf(typeStr);
            } catch (Throwable t) {
                // Fallback mapping: "B42_FREE" gives FREE, "B42_TRIAL" gives TRIAL and "B42_PRO"
                // gives PRO, while any other unknown text, for example "GOLD", gives PLUS.
                type = LangUtils.equals(typeStr, "B42_FREE") ? Type.FREE : LangUtils.equals(typeStr, "B42_TRIAL") ? Type.TRIAL : LangUtils.equals(typeStr, "B42_PRO") ? Type.PRO : Type.PLUS;
            }
        }
        return type;
    }

    public void setType(Type type) {
        // Stores the enum name as the reference id, so getType reads it back through the direct
        // valueOf path.
        setReferenceId(type.name());
    }

    @Override
    public boolean isAuthorized(IPermission requiredPerm) {
        return isAuthorized(requiredPerm, true);
    }

    @Override
    public boolean isAuthorized(IPermission requiredPerm, boolean checkForExpired) {
        boolean result = true;
        // If the inherited check grants the permission, the result is true and the children are
        // not consulted.
        boolean authorized = super.isAuthorized(requiredPerm, checkForExpired);
        if (!authorized) {
            // could it be one of my child
            return childLicenses.stream().anyMatch(lic -> lic.isAuthorized(requiredPerm));
        }
        return result;
    }

    public boolean isTrial() {
        return getType().equals(CPLicense.Type.TRIAL);
    }

    public boolean isFree() {
        return getType().equals(CPLicense.Type.FREE);
    }

    public void addLicense(ILicense license) {
        childLicenses.add(license);
    }

    public List<ILicense> getLicenses() {
        // Returns a new list, so callers cannot add or remove children through it.
        return new ArrayList<ILicense>(childLicenses);
    }

    public Set<IPermission> getValidPermissions() {
        Set<IPermission> permissions = new HashSet<IPermission>();
        permissions.addAll(getPermissions());
        ILicense base = getBaseLicense();
        // Only a base or child that is a License contributes permissions here; other ILicense
        // children can still grant permissions in isAuthorized.
        if (base != null && (base instanceof License)) {
            permissions.addAll(((License) base).getPermissions());
        }
        for (ILicense child : childLicenses) {
            if (child instanceof License) {
                permissions.addAll(((License) child).getPermissions());
            }
        }
        // now we need to filter for the ones that we are really authorized for
        Iterator<IPermission> iter = permissions.iterator();
        while (iter.hasNext()) {
            IPermission p = iter.next();
            // Filters with the one-argument isAuthorized, so expiry is always checked and a
            // permission held only by an expired license is dropped.
            if (!isAuthorized(p)) {
                iter.remove();
            }
        }
        return permissions;
    }

    @Override
    protected void tos(StringBuffer buffer) {
        super.tos(buffer);
        for (ILicense lic : childLicenses) {
            if (lic != null) {
                // Each child's text follows the base text, separated by "; "; null entries are
                // skipped.
                buffer.append("; " + lic.toString());
            }
        }
    }


    @Override
    public void fromProtobuf(Message message) throws ProtoException {
        if (message == null || !(message instanceof UtilsMessages.License)) {
            throw new ProtoException("Could not deserialize CPLicense. The incoming protobuf message is invalid.");
        }
        UtilsMessages.License protoMessage = (UtilsMessages.License) message;
        try {
            // Base fields are read first, then children are appended to the existing list, so
            // calling this twice on one object adds the children twice.
            super.fromProtobuf(protoMessage);
            for (UtilsMessages.License child : protoMessage.getChildLicensesList()) {
                // A child message without a license type is skipped entirely.
                if (child.hasLicenseType()) {
                    ILicense childLicense;
                    if (child.getLicenseType() == UtilsMessages.LicenseType.CP_LICENSE) {
                        childLicense = new CPLicense();
                    } else if (child.getLicenseType() == UtilsMessages.LicenseType.EXPIRE_LICENSE) {
                        childLicense = new ExpireLicense();
                    } else {
                        childLicense = new License();
                    }
                    // Each child parses its own message, so a CPLicense child recursively reads
                    // its own children.
                    childLicense.fromProtobuf(child);
                    childLicenses.add(childLicense);
                }
            }
        } catch (ProtoException e) {
            throw e;
        }
    }

    @Override
    public Message toProtobuf() {
        UtilsMessages.License.Builder b = (UtilsMessages.License.Builder) super.toProtobuf().toBuilder();
        // The CP_LICENSE tag makes a parent's fromProtobuf build a CPLicense for this message.
        b.setLicenseType(UtilsMessages.LicenseType.CP_LICENSE);
        if (childLicenses != null) {
            for (ILicense child : childLicenses) {
                // Each child's message must be a UtilsMessages.License, or the cast throws.
                b.addChildLicenses((UtilsMessages.License) child.toProtobuf());
            }
        }
        assert b.isInitialized();
        return b.build();
    }
}
