package com.ixlatra.common.util;

import com.ixlatra.common.Computer;
import com.ixlatra.common.IComputer;
import com.ixlatra.common.OrgType;
import com.ixlatra.common.license.CPLicense;
import com.renrilin.auth.ILicense;
import com.renrilin.backup.C42PermissionBackup;
import com.renrilin.backup.RunWindow;
import com.renrilin.backup.config.BackupSetConfig;
import com.renrilin.backup.path.ScanStats;
import com.renrilin.backup.save.BackupClientStats;
import com.renrilin.backup.save.BackupStats;
import com.renrilin.backup.save.FileTodoStats;
import com.renrilin.logging.Logger;
import com.renrilin.utils.Time;

import java.text.ParseException;
import java.util.Collection;
import java.util.Date;

public abstract class CPRule {
    
    public static final int MIN_VERSIONS = 1;
    public static final int MAX_VERSIONS = 99;

    public static final int PASSWORD_MAX_LENGTH = 128;
    public static final int MIN_ARCHIVE_PASSWORD_LENGTH = 8;
    public static final int COMPUTER_NAME_MAX_LENGTH = 30;
    public static final int MAX_BANDWIDTH_LIMIT_IN_KBITS = 9999999;
    public static final int MIN_MSG_BUFFER_KB = 1;
    public static final int MAX_MSG_BUFFER_KB = 99999;
    
    /**
     * 10 * 1024 = 10240 bytes per second. Lower rates are reported as invalid.
     */
    private static final long MINIMUM_BYTES_PER_SEC_LOW = 10L *1024L;
    
    private static final Logger log = Logger.getLogger(CPRule.class.getName());

    public static boolean isRateValid(double rate) {
        return (rate >= MINIMUM_BYTES_PER_SEC_LOW);
    }

    /**
     * A null code is never an error code.
     */
    public static boolean isErrorDisconnectCode(IComputer.DisconnectedCode dcode) {
        return dcode != null && (dcode.equals(IComputer.DisconnectedCode.NEW_VERSION) || dcode.equals(IComputer.DisconnectedCode.OLD_VERSION) || dcode
            .equals(IComputer.DisconnectedCode.NOT_AUTHORIZED));
    }

    public static enum BackupStatus {
        SEVERE, WARNING, SAFE
    }

    /**
     * Every status is SAFE unless all of these hold: computer and fts are present, nothing is
     * scanning, the computer is disconnected, fts is not selected for backup, the computer is a
     * licensed destination of the set, a backup has happened, and the backup is incomplete.
     */
    public static BackupStatus getComputerBackupStatus(Computer computer, BackupSetConfig set,
        ScanStats ss, FileTodoStats fts, ILicense license, int warningInMinutes, int severeInMinutes) {
        // status
        boolean scanning = (ss != null) ? ss.isScanning() : false;
        boolean complete = CPRule.isBackupComplete(fts, ss, false);
        boolean connected = (computer != null && computer.isConnected()) ? true : false;
        boolean target = isTarget(computer, set, license);
        boolean selectedForBackup = (fts != null && fts.isSelectedForBackup()) ? true : false;
        long lastBackupTime = (fts != null) ? fts.getLastBackupTimestamp() : -1;
        // Whole minutes since the last backup. For example, 90 minutes with warning 60 and severe
        // 120 gives WARNING.
        int minutes = (int) ((Time.getNowInMillis() - lastBackupTime) / (1000 * 60));

        return (computer != null && fts != null && !scanning && !connected && !selectedForBackup
            && target && lastBackupTime >= 1 && !complete) ? ((minutes < warningInMinutes) ? BackupStatus.SAFE
            : (minutes < severeInMinutes) ? BackupStatus.WARNING : BackupStatus.SEVERE)
            : BackupStatus.SAFE;
    }

    /**
     * A null license always gives false. The license must allow BACKUP, and CPC destinations also
     * need HOSTED.
     */
    private static boolean isTarget(Computer destination, BackupSetConfig set, ILicense license) {
        boolean result = false;
        if (destination != null && set != null && set.isDestination(destination.getGuid())) {
            if (license != null) {
                boolean noBackup = !license.isAuthorized(C42PermissionBackup.Backup.BACKUP);
                if (!noBackup) {
                    result = destination.isCpc()
                        ? license.isAuthorized(C42PermissionBackup.Backup.HOSTED)
                        : true;
                }
            }
        }
        return result;
    }

    public static boolean hasBackupStarted(FileTodoStats fts) {
        boolean result = fts != null && (fts.getCompletionRatio() > 0 || fts.isSelectedForBackup());
        return result;
    }

    /**
     * Backup is complete if, for any source, any of the destinations is complete.
     * 
     * @see CPRule#isBackupComplete(FileTodoStats, ScanStats, boolean)
     * @return true if it is known that backup is complete, false otherwise
     */
    public static boolean isBackupComplete(BackupClientStats stats,
        Collection<ScanStats> allScanStats, boolean includeScheduled) {

        // Returns false when either collection is empty. A null allScanStats or a null stats
        // throws.
        for (ScanStats scanStats : allScanStats) {
            for (FileTodoStats fts : stats.getAllFileTodoStats()) {
                boolean complete = isBackupComplete(fts, scanStats, includeScheduled);
                if (complete) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Backup is complete iff the source is NOT being scanned, files have been scanned, the destination is NOT being scanned,
     * the backup has started (ie files have been determined to be needing backup), the number of remaining files is ZERO, and
     * optionally the number of scheduled files is zero.
     * 
     * @param ss ScanStats must not be null nor scanning
     * @param fts FileTodoStats must not be null nor scanning, backup must have started, number of remaining files must be zero,
     *            and, if includedScheduled is true, the number of scheduled files must be zero.
     * @param includeScheduled if true verify that numScheduledFiles is 0.
     * @return true if it is known that backup is complete, false otherwise
     */
    public static boolean isBackupComplete(FileTodoStats fts, ScanStats ss, boolean includeScheduled) {
        boolean result = false;
        if (fts != null && ss != null) {
            boolean scanning = ss.isScanning();
            if (!scanning) {
                int crawled = fts.getNumFilesScanned();
                // A destination with no scanned files is never complete, even if nothing remains.
                if (crawled == 0) {
                    return false;
                }
                boolean scanningDestination = fts.isScanning();
                if (!scanningDestination) {
                    int remainingFiles = fts.getNumRemainingFilesToBackup();
                    // Scheduled files only count as remaining when includeScheduled is set.
                    if (includeScheduled) {
                        remainingFiles += fts.getNumScheduledFiles();
                    }
                    boolean backupStarted = hasBackupStarted(fts);
                    if (remainingFiles == 0 && backupStarted) {
                        result = true;
                    }
                }
            }
        }
        return result;
    }

    public static long getBackupTotalSize(ScanStats ss, boolean scanning) {
        long result = (ss != null && !scanning) ? ss.getTotalSize() : 0;
        return result;
    }

    public static long getBackupCompletedSize(ScanStats ss, FileTodoStats fts) {
        long result = 0;
        if (ss != null && fts != null) {
            boolean scanning = ss.isScanning();
            boolean scanningDestination = fts.isScanning();
            boolean backupStarted = hasBackupStarted(fts);
            if (!scanning && !scanningDestination && backupStarted) {
                result = ss.getTotalSize() - fts.getNumRemainingSourceBytesAdjustedWithTodo();
                // Remaining bytes can exceed the scanned total, so the result is clamped to 0.
                if (result < 0) {
                    result = 0;
                }
            }
        }
        return result;
    }

    public static long getBackupCompletedFiles(ScanStats ss, FileTodoStats fts) {
        long result = 0;
        if (ss != null && fts != null) {
            boolean scanning = ss.isScanning();
            boolean scanningDestination = fts.isScanning();
            boolean backupStarted = hasBackupStarted(fts);
            if (ss != null && !scanning && !scanningDestination && backupStarted) {
                result = ss.getTotalFiles() - fts.getNumRemainingFilesToBackup();
                // Clamped to 0 when more files remain than were scanned.
                if (result < 0) {
                    result = 0;
                }
            }
        }
        return result;
    }

    public static double getBackupCompletedRatio(ScanStats ss, FileTodoStats fts) {
        double result = 0;
        if (ss != null && fts != null) {
            boolean scanning = ss.isScanning();
            if (!scanning) {
                boolean scanningDestination = fts.isScanning();
                if (!scanningDestination) {
                    if (isBackupComplete(fts, ss, false)) {
                        result = 1;
                    } else {
                        double totalSize = getBackupTotalSize(ss, scanning);
                        double completedSize = getBackupCompletedSize(ss, fts);
                        // Raising the total to the completed size keeps the ratio at or below 1.
                        if (totalSize < completedSize) {
                            totalSize = completedSize;
                        }
                        if (totalSize > 0) {
                            result = (double) completedSize / totalSize;
                        }
                        // Tiny non-zero progress is kept visible. For example, 1 KB of 100 GB
                        // gives about 1e-8, which becomes 0.0001.
                        if (result < 0.0001 && result > 0) {
                            result = 0.0001;
                        }
                    }
                }
            }
        }
        return result;
    }

    public static enum CPCLicenseState {
        ACTIVE_SUBSCRIPTION, ACTIVE_FREE_TRIAL, EXPIRED_SUBSCRIPTION, EXPIRED_FREE_TRIAL;
    }

    public static CPCLicenseState getCPCLicenseState(ILicense license) {
        CPCLicenseState state;
        // A missing license is treated as an expired trial.
        if (license == null) {
            state = CPCLicenseState.EXPIRED_FREE_TRIAL;
        } else {
            assert license instanceof CPLicense : "All licenses should be a CPLicense.";
            CPLicense lic = (CPLicense) license;
            // A non-trial license without an expiry date falls through to EXPIRED_FREE_TRIAL.
            if (!lic.isTrial() && lic.getExpireDate() != null) {
                if (!lic.isExpired()) {
                    assert lic.getExpireDate() != null;
                    if (lic.getExpireDate() == null) {
                        lic.setExpireDate(new Date().getTime() + (24 * 60 * 60 * 1000));
                    }
                    state = CPCLicenseState.ACTIVE_SUBSCRIPTION;
                } else {
                    state = CPCLicenseState.EXPIRED_SUBSCRIPTION;
                }

            } else if (lic.isTrial() && !lic.isExpired()) {
                assert lic.getExpireDate() != null;
                // With assertions disabled, an active trial with no expiry date is given one 24 *
                // 60 * 60 * 1000 = 86,400,000 ms from now.
                if (lic.getExpireDate() == null) {
                    lic.setExpireDate(new Date().getTime() + (24 * 60 * 60 * 1000));
                }
                state = CPCLicenseState.ACTIVE_FREE_TRIAL;

            } else {
                state = CPCLicenseState.EXPIRED_FREE_TRIAL;
            }
        }
        return state;
    }

    /**
     * get the remaining files to backup
     * 
     * @param ss the scan stats
     * @param fts the file todo stats.
     * @return the remaining files to backup
     */
    public static long getRemainingFilesToBackup(ScanStats ss, FileTodoStats fts,
        boolean includeScheduled) {
        final long result;
        // Without scan stats, nothing is reported as remaining.
        if (ss == null) {
            result = 0;
        } else {
            final long remainingFiles;
            if (fts != null) {
                remainingFiles = fts.getNumRemainingFilesToBackup();
            } else {
                remainingFiles = ss.getTotalFiles();
            }
            long todoFiles = remainingFiles > ss.getTotalFiles() ? ss.getTotalFiles()
                : remainingFiles;

            long scheduledFiles = 0;
            if (includeScheduled && fts != null) {
                scheduledFiles = fts.getNumScheduledFiles();
            }
            result = todoFiles + scheduledFiles;
        }

        return result;
    }

    /**
     * Compute if the scanTime is within the start and end time of the RunWindow. Always true if the window always runs or the
     * scan interval is shorter than a day.
     * 
     * @param window the run window
     * @param scanInterval the scan interval in milliseconds
     * @param scanTime scan time (HH:mm)
     * @return true if the run window's start and end time contain the scan time.
     */
    public static boolean isScanTimeWithinBackupSchedule(RunWindow window, Long scanInterval,
        String scanTime) {
        boolean result = false;

        // 86,400,000 ms is 24 hours. A scan interval under a day always fits the schedule. A null
        // window throws.
        if (window.isAlwaysRun() || (scanInterval != null
            && scanInterval < 86400000L)) {
            result = true;
        } else {
            try {
                Date d = Time.parseDateFromString("HH:mm", scanTime);
                result = window.withinStartAndEndTime(d);
            } catch (ParseException e) {
                log.warn("Exception parsing run window scanTime=" + scanTime + ", " + e);
            }
        }
        return result;
    }

    public static long getNextOverallBackup(BackupClientStats stats, ILicense lic) {
        long next = -1;
        for (FileTodoStats fts : stats.getAllFileTodoStats()) {
            long tmp = CPRule.getNextBackup(fts, lic);
            if (tmp != -1) {
                if (next == -1) {
                    next = tmp;
                } else if (tmp < next) {
                    next = tmp;
                }
            }
        }

        return next;
    }

    /**
     * Return the timestamp of the next backup. In the case of real time backup, it is either the next real time backup or the
     * next scheduled backup (depending on file count).
     * 
     * @param fts the file todo stats.
     * @param lic the license
     * 
     * @return the timestamp of the next backup
     */
    public static long getNextBackup(FileTodoStats fts, ILicense lic) {
        long nextBackup = -1;
        if (fts != null && lic != null) {
            long now = System.currentTimeMillis();
            final boolean realtime = lic.isAuthorized(C42PermissionBackup.Backup.REALTIME);
            final long realTimeBackup = fts.getNextBackupTimestamp();
            final int realTimeFiles = fts.getNumRemainingFilesToBackup();
            // The real-time timestamp is used when it lies in the future and either real-time
            // backup is unlicensed or real-time files are waiting.
            if (realTimeBackup > now && (!realtime || realTimeFiles > 0)) {
                nextBackup = realTimeBackup;
            } else {
                final long scheduledBackup = fts.getNextScheduledTime();
                final int scheduledFiles = fts.getNumScheduledFiles();
                // Scheduled files in the future use the later timestamp. For example, real-time at
                // 10:05 and scheduled at 10:00 gives 10:05.
                if (scheduledBackup > now && scheduledFiles > 0) {
                    // return the LATER of the two
                    nextBackup = (realTimeBackup > scheduledBackup) ? realTimeBackup : scheduledBackup;
                }
            }
        }
        return nextBackup;
    }

    /**
     * return true if there is a previous backup (ie, last backup timestamp > 0) and there's something in the manifest
     * 
     * @param stats the backup stats (either for the source or target)
     * @return true if compact maintenance is available
     */
    public static boolean isCompactMaintenanceAvailable(BackupStats stats) {
        boolean result = false;
        if (stats != null) {
            boolean lastBackupExists = stats.getLastBackupTimestamp() > 0;
            if (lastBackupExists) {
                // Stats reporting isBackupTarget must be a BackupClientStats, or the cast throws.
                // Those use the remote manifest size.
                boolean sourceBackup = stats.isBackupTarget();
                boolean manifestSize = (sourceBackup
                    ? ((BackupClientStats) stats).getRemoteManifestSize() : stats.getManifestSize()) > 0;
                if (manifestSize) {
                    result = true;
                }
            }
        }

        return result;
    }

    public static boolean isShowDestinationAddress(Computer computer, OrgType orgType) {

        boolean result = true;
        // An address is hidden for a missing computer or org type, for child computers, and for
        // CPC computers outside an ENTERPRISE org.
        if (computer == null || orgType == null || computer.isChild()
            || (computer.isCpc() && OrgType.ENTERPRISE != orgType)) {
            result = false;
        }

        return result;
    }

}
