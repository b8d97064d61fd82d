package com.renrilin.os.metadata;

import com.renrilin.os.file.FileStat;

import java.io.File;

/**
 * The platform's handling of file metadata at backup and restore.
 */
public interface IMetadataHandler {

	/** Whether files of this kind can be backed up at all. */
	public boolean isSupported(FileStat fileStat);

	/** Whether the platform marks the file as one not to back up. */
	public boolean isExcluded(FileStat fileStat);

	/** The resource files (forks, streams) of the file, or null if it has none. */
	public File[] getResourceFiles(File file);

	/** Creates the item's output file as a FIFO; false if it could not. */
	public boolean createFIFO(MetadataItem item);

	/** Creates the item's output file as a device; false if it could not. */
	public boolean createDevice(MetadataItem item);

	/** Creates the item's output file as a hard link to existing; false if it could not. */
	public boolean createHardlink(MetadataItem item, File existing);

	/** Applies the item's metadata to its output file, or defers it; the item records which. */
	public void applyMetadata(MetadataItem item);
}
