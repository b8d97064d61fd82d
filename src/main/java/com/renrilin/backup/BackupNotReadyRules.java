package com.renrilin.backup;

import com.renrilin.backup.manifest.BackupArchiveProperties;
import com.renrilin.backup.manifest.ServerManifestManager;

/**
 * Decides whether a destination is ready to take a backup, and which not-ready states still let
 * files be restored.
 */
public class BackupNotReadyRules {

    /**
     * The actual readiness of a server, null when it is ready. The manager comes first (not started,
     * backup disabled), then the licence limits of the source, then the archive itself.
     */
    public static BackupNotReadyCode getBackupNotReadyCode(BackupServer server) {
        TargetBackupManager bm = server.getBackupManager();
        if (!bm.isStarted()) {
            return BackupNotReadyCode.NOT_AVAILABLE;
        }
        if (!bm.isBackupEnabled()) {
            return bm.getBackupNotReadyCode();
        }
        long remoteId = server.getRemoteId();
        if (bm.isLockedDown(remoteId) || bm.isBlocked(remoteId)) {
            return BackupNotReadyCode.LICENSE_LIMIT_REACHED;
        }
        ServerManifestManager mm = server.getManifestMgr();
        if (!mm.isUsable()) {
            return BackupNotReadyCode.NOT_AVAILABLE;
        }
        BackupArchiveProperties p = mm.getPropertiesWithoutInitializing();
        if (p != null && p.isMigrationNeeded()) {
            return BackupNotReadyCode.MANIFEST_MIGRATION_NEEDED;
        }
        if (!mm.isInitializedWithoutConfirming()) {
            return BackupNotReadyCode.MANIFEST_NOT_INITIALIZED;
        }
        if (server.isArchiveBeingMaintained()) {
            return BackupNotReadyCode.MANIFEST_MAINTENANCE;
        }
        return null;
    }

    /**
     * A destination that is not ready for backup may still serve a restore: the licence and
     * capacity limits only stop backups, a paused or busy destination only matters when it is
     * another computer, and a manifest that is not usable only matters when the restore reads it
     * (not when restoring a related source's archive).
     */
    public static boolean isOkForRestore(BackupNotReadyCode code, boolean restoringRelated, boolean thisComputer) {
        switch (code) {
            case LICENSE_LIMIT_REACHED:
            case CAPACITY_REDUCED:
                return true;
            case DISABLED:
            case BUSY:
                return thisComputer;
            case MANIFEST_NOT_INITIALIZED:
            case MANIFEST_MIGRATION_NEEDED:
            case MANIFEST_MAINTENANCE:
            case MANIFEST_MOVED:
            case INVALID_BLOCK_NUMBER:
                return restoringRelated;
            default:
                return false;
        }
    }
}
