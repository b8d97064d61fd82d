package com.renrilin.io;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Operations shared by data files: open and lock, close, clear and delete the backing file.
 */
public interface IDataFile {
    
    /**
     * System property read by each DataFile when it is constructed. When true, closing the file
     * first forces its content to storage, and errors while forcing are only logged.
     */
    public static final String FORCE_FILE_CHANNEL_DURING_CLOSE = "com.renrilin.io.forceFileChannelDuringClose";

    /**
     * Returns a File object representing the underlying file being managed by this class.
     */
    public abstract File getPath();

    /**
     * Returns true if the underlying file exists.
     */
    public abstract boolean exists();

    /** Returns the file length or zero if file does not exist. */
    public abstract long length();
    
    /** Returns whether the file is writable. */
    public abstract boolean canWrite();

    /**
     * Open the data file and lock it to claim exclusive access.
     */
    public abstract IDataFile open() throws FileNotFoundException, FileLockException, IOException;
    
    /**
     * Tells wether this data structure holds an active lock on the data file.
     */
    public abstract boolean isLocked();

    /**
     * Closes the data file.
     */
    public abstract void close();

    /**
     * Completely resets the file by truncating the data file. Size goes back to 0.
     */
    public abstract void clear() throws IOException;

    /**
     * Deletes the file from the disk. Returns true if the file is deleted.
     */
    public abstract boolean delete();

    /**
     * Call checkOpen() before accessing the data. Throws a DataFileClosedException if this data file
     * object is closed.
     */
    public abstract void checkOpen() throws DataFileClosedException;
}
