package com.renrilin.backup.manifest;

import com.renrilin.io.path.FileId;

/**
 * One stored version of a backed-up path. getBackupFile may return null, so check before use.
 */
public interface IFileVersion {

	public byte[] toBytes();

	public Version getVersion();

	public long getTimestamp();

	public boolean isDirectory();

	public boolean isFile();

	public boolean isSymlink();

	/**
	 * @return this file's resource fork, or null if it isn't selected for backup
	 */
	public IBackupFile getBackupFile();

	public boolean isResourceFile();

	public FileId getFileId();
	
	public String toFMFRecordString();
}
