/*
 * Declares the backup engine's permissions as constants of a nested enum. Each constant holds a
 * readable description and a value string that is fixed when the constant is built.
 */
package com.renrilin.backup;

import com.renrilin.auth.IPermission;
import com.renrilin.perm.C42PermissionBase;

/**
 * The permissions of the backup engine, as C42PermissionBase declares its groups: a licence grants
 * them by value, e.g. "admin.backup.hosted".
 */
public class C42PermissionBackup extends C42PermissionBase {

    public static enum Backup implements IPermission {
        BACKUP("Back up files"),
        RESTORE("Restore files"),
        REALTIME("Back up changes as they happen"),
        HIGH_ENCRYPTION("Encrypt blocks with 448 bit keys"),
        HOSTED("Back up to a hosted destination");

        public static final String PREFIX = "admin.backup";
        public final String description;
        public final String value;

        private Backup(String description) {
            this.description = description;
            // Computed once per constant from the constant itself through
            // C42PermissionBase.getValue, so getValue returns the same stored string on every
            // call.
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
}
