/*
 * Defines permission enums whose string value is derived once, in each constant's constructor,
 * from the enum's PREFIX and the constant's name through getValue. System and Admin carry sync and
 * scope annotations, and Admin also sets a substitution string; None carries neither.
 */
package com.renrilin.perm;

import com.renrilin.auth.IPermission;

public class C42PermissionBase {

    @C42PermissionSync(C42PermissionSync.Destination.FULL)
    @C42Scope(C42Scope.Scope.BOTH)
    public static enum System implements IPermission {
        ALL(null);

        public static final String PREFIX = "system";
        public final String description;
        public final String value;

        private System(String description) {
            this.description = description;
            // Reading PREFIX here, while the enum is still initializing, works because it is a
            // compile-time constant string.
            this.value = C42PermissionBase.getValue(this);
        }

        @Override
        public String getValue() {
            return value;
        }

        @Override
        public String getDescription() {
            return description;
        }
    }

    @C42PermissionSync(substitution = "admin.org", value = C42PermissionSync.Destination.FULL)
    @C42Scope(C42Scope.Scope.BOTH)
    public static enum Admin implements IPermission {
        ALL("Super User Permission; grant with caution!");

        public static final String PREFIX = "admin";
        public final String description;
        public final String value;

        private Admin(String description) {
            this.description = description;
            this.value = C42PermissionBase.getValue(this);
        }

        @Override
        public String getValue() {
            return value;
        }

        @Override
        public String getDescription() {
            return description;
        }
    }

    public static enum None implements IPermission {
        NONE(null);

        public static final String PREFIX = "admin.none";
        private final String description;
        private final String value;

        private None(String description) {
            this.description = description;
            this.value = C42PermissionBase.getValue(this);
        }

        @Override
        public String getValue() {
            return value;
        }

        @Override
        public String getDescription() {
            return description;
        }
    }

    /**
     * An ALL constant maps to the bare prefix, so Admin.ALL gives "admin"; any other name is
     * appended in lower case, so a constant READ in an enum with PREFIX "admin" would give
     * "admin.read". None.NONE yields null. The ALL test ignores case.
     */
    protected static String getValue(IPermission permission) {
        String sPermission = permission.name();
        String prefix = PermissionUtils.prefix(permission.getClass());

        if (None.NONE == permission) {
            prefix = null;
        } else if (!"ALL".equalsIgnoreCase(sPermission)) {
            prefix += "." + permission.name().toLowerCase();
        }
        return prefix;
    }
}
