package com.renrilin.standin.engine;

import com.renrilin.backup.identity.IBackupIdentity;

/**
 * Host glue of the backup engine (the part a program that uses the engine supplies): a computer
 * taking part in a backup, as a source (it backs up), a target (it keeps archives), or both.
 */
public class EngineIdentity implements IBackupIdentity {

	private final long guid;
	private final boolean source;
	private final boolean target;
	private String manifestPath;
	private long allotted = Long.MAX_VALUE;
	private boolean allottedForAllRelated;

	public EngineIdentity(long guid, boolean source, boolean target, String manifestPath) {
		this.guid = guid;
		this.source = source;
		this.target = target;
		this.manifestPath = manifestPath;
	}

	public long getGuid() {
		return guid;
	}

	public Long getSourceGuid() {
		return null;
	}

	public Long getParentGuid() {
		return guid;
	}

	public int getUserId() {
		return 1;
	}

	public boolean isChild() {
		return false;
	}

	public long getAllotted() {
		return allotted;
	}

	public void setAllotted(long allotted, boolean isAllottedForAllRelated) {
		this.allotted = allotted;
		this.allottedForAllRelated = isAllottedForAllRelated;
	}

	public boolean isAllottedForAllRelated() {
		return allottedForAllRelated;
	}

	public boolean isTarget() {
		return target;
	}

	public boolean isCpc() {
		return false;
	}

	public boolean isSource() {
		return source;
	}

	public boolean isHosted() {
		return false;
	}

	public String getManifestPath() {
		return manifestPath;
	}

	public void setManifestPath(String manifestPath) {
		this.manifestPath = manifestPath;
	}

	public String getFullAddress() {
		return getAddress() + ":" + getPort();
	}

	public String getAddress() {
		return "127.0.0.1";
	}

	public int getPort() {
		return 0;
	}

	@Override
	public String toString() {
		return "EngineIdentity[guid=" + guid + ", source=" + source + ", target=" + target + "]";
	}
}
