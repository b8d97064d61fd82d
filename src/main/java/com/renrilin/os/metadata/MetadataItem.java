package com.renrilin.os.metadata;

import java.io.File;

/**
 * A restored file waiting for its metadata: the output file, its type and last modified time, the
 * metadata, and whether applying it was deferred or done.
 */
public class MetadataItem {

	private final File outputFile;
	private final byte fileType;
	private final long lastModified;
	private final AMetadata metadata;
	private final boolean originalLocation;
	private boolean deferred;
	private boolean deferredOnce;
	private boolean applied;

	public MetadataItem(File outputFile, byte fileType, long lastModified, AMetadata metadata, boolean originalLocation) {
		this.outputFile = outputFile;
		this.fileType = fileType;
		this.lastModified = lastModified;
		this.metadata = metadata;
		this.originalLocation = originalLocation;
	}

	public File getOutputFile() {
		return outputFile;
	}

	public byte getFileType() {
		return fileType;
	}

	public long getLastModified() {
		return lastModified;
	}

	public AMetadata getMetadata() {
		return metadata;
	}

	boolean isOriginalLocation() {
		return originalLocation;
	}

	public boolean isDeferred() {
		return deferred;
	}

	/** Marks the item deferred; it is applied when handed to the handler the next time. */
	void defer() {
		deferred = true;
		deferredOnce = true;
	}

	boolean wasDeferred() {
		return deferredOnce;
	}

	public boolean isApplied() {
		return applied;
	}

	void setApplied(boolean applied) {
		this.deferred = false;
		this.applied = applied;
	}

	@Override
	public String toString() {
		return "MetadataItem[" + outputFile + ", fileType=" + fileType + ", lastModified=" + lastModified + ", metadata="
				+ metadata + ", deferred=" + deferred + ", applied=" + applied + "]";
	}
}
