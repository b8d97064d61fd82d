package com.renrilin.os.metadata;

/**
 * The metadata of a file kept in a backup beside its data, as {@link MetadataServices} reads and
 * rebuilds it.
 */
public abstract class AMetadata {

	/** Number of hard links to the file. */
	public abstract int getHardLinkCount();

	/** The file's inode number, 0 if unknown. */
	public abstract long getInode();
}
