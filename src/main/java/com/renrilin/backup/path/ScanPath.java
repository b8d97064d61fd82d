/*
 * Holds the results of scanning one path: counts of files, directories, symlinks and ignored
 * entries, the byte size of regular files, when the path was last scanned and whether it was found
 * missing. The path, directory and alias flags are fixed at construction, while the counters
 * change through incrementStats, decrementStats and incrementNumIgnored and are cleared by reset.
 * None of its methods synchronize.
 */
package com.renrilin.backup.path;

import com.renrilin.backup.manifest.BackupFile;
import com.renrilin.os.file.FileStat;

import java.io.Serializable;
import java.util.Date;

/**
 * Information about a specific path that was scanned.
 */
public final class ScanPath implements Serializable {
	private static final long serialVersionUID = -1299726463391454653L;

    private final String path;
    private final boolean directory;
    private final boolean alias;
    /**
     * reset leaves this flag alone, so it survives a counter reset until setMissing is called
     * again.
     */
    private boolean missing;

    private int numFiles;
    private int numDirectories;
    private int numSymlinks;
    private int numIgnored;
    private long totalSize;

    /**
     * Milliseconds, as toString turns it into a Date; 0 means never scanned, which isScanned and
     * toString test for.
     */
    private long lastScanDate;

    public ScanPath(String path, boolean directory, boolean alias) {
        this.path = path;
        this.directory = directory;
        this.alias = alias;
    }

    /**
     * Clears every counter and the scan date but not missing.
     */
    public void reset() {
        numFiles = 0;
        numDirectories = 0;
        numSymlinks = 0;
        numIgnored = 0;
        totalSize = 0;
        this.lastScanDate = 0;
    }

    public boolean isScanned() {
        return lastScanDate > 0;
    }

    public String getPath() {
        return path;
    }

    public boolean isDirectory() {
        return directory;
    }

    public boolean isAlias() {
        return alias;
    }

    public int getNumFiles() {
        return numFiles;
    }

    /**
     * Counts entries of all three kinds but not ignored ones; for example 10 files, 3 directories
     * and 1 symlink give 14.
     */
    public int getTotalFiles() {
        return numFiles + numDirectories + numSymlinks;
    }

    /**
     * Only regular files add to totalSize; an entry that is none of the three kinds changes
     * nothing.
     */
    public void incrementStats(FileStat f) {
        if (f.isFile()) {
            numFiles++;
            totalSize += f.length();
        } else if (f.isDirectory()) {
            numDirectories++;
        } else if (f.isSymlink()) {
            numSymlinks++;
        }
    }

    /**
     * Subtracts the caller's difference rather than the file's length, so the caller chooses how
     * many bytes to remove; counts go below zero if decremented more often than incremented.
     */
    public void decrementStats(BackupFile f, long difference) {
        if (f.isFile()) {
            numFiles--;
            totalSize -= difference;
        } else if (f.isDirectory()) {
            numDirectories--;
        } else if (f.isSymlink()) {
            numSymlinks--;
        }
    }

    public int getNumDirectories() {
        return numDirectories;
    }

    public int getNumSymlinks() {
        return numSymlinks;
    }

    public long getTotalSize() {
        return totalSize;
    }

    public int getNumIgnored() {
        return numIgnored;
    }

    public void incrementNumIgnored() {
        numIgnored++;
    }

    public long getLastScanDate() {
        return lastScanDate;
    }

    public void setLastScanDate(long lastScanDate) {
        this.lastScanDate = lastScanDate;
    }

    public void setMissing(boolean missing) {
        this.missing = missing;
    }

    public boolean isMissing() {
        return missing;
    }
    
    @Override
	public String toString() {
		StringBuffer result = new StringBuffer();
		result.append("ScanPath[");
		result.append("path = ").append(path);
		result.append(", directory = ").append(directory);
		if(missing)
			result.append(", missing");
		if(alias)
			result.append(", alias");
		result.append(", numFiles = ").append(numFiles);
		result.append(", numDirectories = ").append(numDirectories);
		result.append(", numSymlinks = ").append(numSymlinks);
		result.append(", numIgnored = ").append(numIgnored);
		result.append(", totalSize = ").append(totalSize);
		// Shows a readable date only when one is set; otherwise prints the raw number, such as 0.
		result.append(", lastScanDate = ").append(lastScanDate>0 ? ""+new Date(lastScanDate) : ""+lastScanDate);
		result.append("]");
		
		return result.toString();
	}
}
