/*
 * Tracks scanning for one backup set: a map of ScanPath records keyed by path, the root currently
 * being scanned, delete-check flags and the timing of the last completed scan, and saves itself to
 * a file by Java serialization. getInstance loads that file through the whitelist unserializer or
 * starts empty, then sets the transient storage path. A scan is expected to call startScanning and
 * setCurScanPath, feed incrementStats and incrementNumIgnored, then call stopScanning; totals are
 * summed across all ScanPaths on each call. Map lookups and aggregates lock on this object, while
 * the flags and curScanPath are read and written without a lock.
 */
package com.renrilin.backup.path;

import com.renrilin.backup.manifest.BackupFile;
import com.renrilin.io.FileUtility;
import com.renrilin.io.Serializer;
import com.renrilin.io.SerializerWhitelist;
import com.renrilin.logging.Logger;
import com.renrilin.os.file.FileStat;
import com.renrilin.utils.LangUtils;

import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Information about the scanning process.
 */
public final class ScanStats implements Serializable {
    private static final long serialVersionUID = -9207097490925370915L;
    private static final Logger log = Logger.getLogger(ScanStats.class.getName());

    private final Long backupSetId;
    /**
     * Keyed by ScanPath.getPath, so adding a ScanPath with an existing path replaces the old
     * entry.
     */
    private final Map<String, ScanPath> scanPaths;

    private boolean checkForDeletes;
    private boolean checkingForDeletes;

    private boolean scanning;
    /**
     * Points at an entry of scanPaths, so counter updates made through it show up in the aggregate
     * getters.
     */
    private ScanPath curScanPath;

    private long lastCompletedScanDate;
    private long scanDurationInMs;

    /**
     * File this object is saved to; set again after loading (not serialized).
     */
    private transient String storageFile;

    /**
     * Private, so instances come only from getInstance.
     */
    private ScanStats(Long backupSetId) {
        this.scanPaths = new HashMap<String, ScanPath>();
        this.backupSetId = backupSetId;
    }

    public Long getBackupSetId() {
        return backupSetId;
    }

    public boolean shouldCheckForDeletes() {
        return checkForDeletes;
    }

    public void setCheckForDeletes(boolean checkForDeletes) {
        this.checkForDeletes = checkForDeletes;
    }

    public boolean isCheckingForDeletes() {
        return checkingForDeletes;
    }

    public void setCheckingForDeletes(boolean checkingForDeletes) {
        this.checkingForDeletes = checkingForDeletes;
    }

    public boolean isScanning() {
        return scanning;
    }

    public void startScanning() {
        this.scanning = true;
    }

    public void stopScanning() {
        this.scanning = false;
        // Clearing the current path turns later incrementNumIgnored, setLastScanDate and top-level
        // incrementStats calls into no-ops until a new path is set.
        this.curScanPath = null;
    }

    public ScanPath getCurScanPath() {
        return curScanPath;
    }

    public void setCurScanPath(String safePath) {
        // Uses an exact key lookup, not findScanPath, so a path that is not a key leaves
        // curScanPath null.
        curScanPath = (safePath != null) ? getScanPath(safePath) : null;
    }

    /**
     * Counts regular files only; getTotalFiles below also includes directories and symlinks.
     */
    public synchronized int getNumFiles() {
        int total = 0;
        for (Iterator<ScanPath> i = scanPaths.values().iterator(); i.hasNext();) {
            ScanPath f = i.next();
            total += f.getNumFiles();
        }
        return total;
    }

    public synchronized int getTotalFiles() {
        int total = 0;
        for (Iterator<ScanPath> i = scanPaths.values().iterator(); i.hasNext();) {
            ScanPath f = i.next();
            total += f.getTotalFiles();
        }
        return total;
    }

    public synchronized int getNumDirectories() {
        int numDirs = 0;
        for (Iterator<ScanPath> i = scanPaths.values().iterator(); i.hasNext();) {
            ScanPath f = i.next();
            numDirs += f.getNumDirectories();
        }
        return numDirs;
    }

    public synchronized int getNumIgnored() {
        int numIgnored = 0;
        for (Iterator<ScanPath> i = scanPaths.values().iterator(); i.hasNext();) {
            ScanPath f = i.next();
            numIgnored += f.getNumIgnored();
        }
        return numIgnored;
    }

    public synchronized long getTotalSize() {
        long totalSize = 0;
        for (Iterator<ScanPath> i = scanPaths.values().iterator(); i.hasNext();) {
            ScanPath f = i.next();
            totalSize += f.getTotalSize();
        }
        return totalSize;
    }

    public synchronized Collection<ScanPath> getScanPaths() {
        // Returns a copy so callers can iterate without holding the lock; the ScanPath objects
        // themselves are shared, not copied.
        return new ArrayList<ScanPath>(scanPaths.values());
    }

    /**
     * Searches for the ScanPath for this safePath. This method also checks the safePath's top level directories, so if
     * safePath is not a directly ScanPath but is the descendant of a ScanPath, then that ScanPath will be returned.
     */
    public synchronized ScanPath findScanPath(String safePath) {
        ScanPath found = getScanPath(safePath);

        if (found == null) {
            // Pick the deepest enclosing path
            for (ScanPath top : scanPaths.values()) {
                String topPath = top.getPath();
                // With keys "/home" and "/home/user" and safePath "/home/user/docs/a.txt", both
                // are parents and the longer "/home/user" wins; with no enclosing key the result
                // stays null.
                if (isParent(topPath, safePath) && (found == null || topPath.length() > found.getPath().length())) {
                    found = top;
                }
            }
        }

        return found;
    }

    private static boolean isParent(String parent, String child) {
        // Requires a separator at the prefix boundary, so "/data" is not a parent of "/database/x"
        // because the next character is 'b'. A parent ending in either separator passes directly,
        // and equal strings never count as parent and child.
        return child.length() > parent.length() && child.startsWith(parent)
               && (parent.endsWith("/") || parent.endsWith("\\")
                   || child.charAt(parent.length()) == '/' || child.charAt(parent.length()) == '\\');
    }

    public synchronized ScanPath getScanPath(String safePath) {
        return scanPaths.get(safePath);
    }

    public synchronized void addScanPath(ScanPath scanPath) {
        scanPaths.put(scanPath.getPath(), scanPath);
    }

    private synchronized void writeObject(ObjectOutputStream out) throws IOException {
        // Holding this object's lock keeps the synchronized map methods from changing scanPaths
        // while the fields are written.
        out.defaultWriteObject();
    }

    @Override
    public String toString() {
        StringBuffer result = new StringBuffer();
        result.append(LangUtils.getClassShortName(getClass())).append("@").append(hashCode()).append("[ ");
        result.append("scanning = ").append(scanning);
        result.append(", curScanPath = ").append(curScanPath);
        result.append(", scanPaths = ").append(scanPaths);
        result.append(", checkForDeletes=").append(checkForDeletes);
        result.append(", checkingForDeletes=").append(checkingForDeletes);
        result.append(" ]");

        return result.toString();
    }

    public void setLastScanDate(long lastScanDate) {
        if (curScanPath != null) {
            this.curScanPath.setLastScanDate(lastScanDate);
        }
    }

    public void incrementStats(FileStat f, boolean isTopLevelScan) {
        ScanPath sp;
        if (isTopLevelScan) {
            // A top-level scan credits the current root directly without a lookup; other files are
            // resolved to their deepest enclosing ScanPath, and files with no match are not
            // counted.
            sp = this.curScanPath;
        } else {
            sp = this.findScanPath(f.getSafePath());
        }
        if (sp != null) {
            sp.incrementStats(f);
        }
    }

    public void decrementStats(BackupFile f, long difference) {
        // Resolves through the backup file's source path on every call; there is no shortcut
        // through curScanPath.
        ScanPath sp = this.findScanPath(f.getSourcePath());
        if (sp != null) {
            sp.decrementStats(f, difference);
        }
    }

    public void incrementNumIgnored() {
        if (curScanPath != null) {
            curScanPath.incrementNumIgnored();
        }
    }

    public long getLastCompletedScanDate() {
        return lastCompletedScanDate;
    }

    public void setLastCompletedScanDate(long lastCompletedScanDate) {
        this.lastCompletedScanDate = lastCompletedScanDate;
    }

    public long getScanDurationInMs() {
        return scanDurationInMs;
    }

    public void setScanDurationInMs(long scanDurationInMs) {
        this.scanDurationInMs = scanDurationInMs;
    }

    public void clearLastScan() {
        // Leaves scanPaths untouched; clearAndSave adds emptying the map and writing the file.
        stopScanning();

        this.lastCompletedScanDate = 0;
        this.scanDurationInMs = 0;
    }

    public void clearAndSave() {
        clearLastScan();
        // Only the map clear holds the lock; clearLastScan and save run outside it.
        synchronized (this) {
            scanPaths.clear();
        }
        save();
    }

    /**
     * Serialize this and save to file, swallows exceptions.
     */
    public void save() {
        try {
            // Writes to the path set by getInstance; any failure is only logged, so the caller
            // gets no signal that the stats were not saved.
            FileUtility.writeBytes(this.storageFile, Serializer.serialize(this));
        } catch (Exception e) {
            log.warn("Exception saving ScanStats! " + e, e);
        }
    }

    /**
     * Delete the file this object writes to.
     */
    public void deleteFile() {
        try {
            // File.delete reports failure by returning false rather than throwing, and that result
            // is ignored here.
            new File(this.storageFile).delete();
        } catch (Exception e) {
            log.warn("Exception deleting ScanStats! " + e, e);
        }
    }

    public static ScanStats getInstance(Long backupSetId, String storageFile) {
        ScanStats result = null;

        File f = new File(storageFile);
        if (f.exists()) {
            try {
                // Any read, unserialize or cast failure falls back to a fresh object below,
                // dropping the stored stats. A loaded instance keeps the backupSetId it was saved
                // with; the argument is used only for a new instance.
                result = (ScanStats) SerializerWhitelist.unserialize(FileUtility.readBytes(storageFile));
            } catch (Exception e) {
                log.warn("Exception loading ScanStats...using new one! backupSetId=" + backupSetId + ", storageFile="
                         + storageFile + ", " + e, e);
            }
        }
        if (result == null) {
            result = new ScanStats(backupSetId);
        }

        // Set on both the loaded and the new instance, since the field is transient and comes back
        // null from unserializing; save and deleteFile depend on it.
        result.storageFile = storageFile;

        return result;
    }
}
