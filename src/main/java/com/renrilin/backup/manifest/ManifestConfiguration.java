/*
 * Holds the settings needed to open one manifest: which manager class to use, where the manifest
 * lives, the source and target ids combined into a BackupId, delete behaviour and data file size.
 * The constructor values are fixed except the path, which updatePaths can replace. The handler,
 * cache load factors, strong cache size and verify load factor are set afterwards through setters
 * and keep Java defaults (null, 0.0f, 0) until then. The three-boolean constructor only picks a
 * manager class and delegates to the class-taking one.
 */
package com.renrilin.backup.manifest;

import com.renrilin.backup.BackupId;

/***
 * Helper class for passing manifest configuration around.
 * 
 * 
 */
public class ManifestConfiguration {
	private final BackupId backupId;
	private final Class<? extends ManifestManager> manifestManagerClass;
	/**
	 * Not final because updatePaths replaces it, so getManifestPath and toString always show the
	 * most recent path.
	 */
	private String manifestPath;
	private final boolean isBackupTarget;
	private final boolean softDelete;
	/**
	 * Not a constructor argument; it starts false and changes only through setUsingForBackup.
	 */
	private boolean usingForBackup;
	private final long blockArchiveDataFileSize;

	// These may get changed with setters
	private ManifestManager.IManifestManagerHandler handler;
	/**
	 * These tuning values are stored as given with no range checks, so an unset factor reads as
	 * 0.0f and an unset max size as 0.
	 */
	private float weakCacheLoadFactor;
	private float strongCacheLoadFactor;
	private int strongCacheMaxSize;
	private float verifyBlocksLoadFactor;

	/**
	 * @param manifestPath
	 *            full path for this manifest
	 * @param isBackupTarget
	 *            true if this is a backup target (usually true)
	 * @param softDelete
	 *            true to soft delete the manifest
	 * @param blockArchiveDataFileSize
	 *            size in bytes the data file should grow to
	 */
	public ManifestConfiguration(String manifestPath, long sourceId, long targetId, boolean isBackupTarget, boolean softDelete, long blockArchiveDataFileSize) {
		// A backup target gets ClientManifestManager, any other manifest gets
		// ServerManifestManager; for example isBackupTarget=false with path "/data/42" delegates
		// with ServerManifestManager.class.
		this(isBackupTarget ? ClientManifestManager.class : ServerManifestManager.class, manifestPath, sourceId, targetId, isBackupTarget, softDelete, blockArchiveDataFileSize);
	}

	/**
	 * If there are cases where we want to use a different class for the manifest,
	 * use this constructor.
	 *
	 */
	public ManifestConfiguration(Class<? extends ManifestManager> manifestManagerClass, String manifestPath, long sourceId, long targetId, boolean isBackupTarget,
			boolean softDelete, long blockArchiveDataFileSize) {
		this.manifestManagerClass = manifestManagerClass;
		this.manifestPath = manifestPath;
		// The two ids are kept only inside this BackupId, and getSourceId and getTargetId read
		// them back through it.
		this.backupId = new BackupId(sourceId, targetId);
		this.isBackupTarget = isBackupTarget;
		this.softDelete = softDelete;
		this.blockArchiveDataFileSize = blockArchiveDataFileSize;
	}

	public Class<? extends ManifestManager> getManifestManagerClass() {
		return manifestManagerClass;
	}

	public String getManifestPath() {
		return manifestPath;
	}

	public BackupId getBackupId() {
		return backupId;
	}

	public long getSourceId() {
		return backupId.getSourceGuid();
	}

	public long getTargetId() {
		return backupId.getTargetGuid();
	}

	public boolean isBackupTarget() {
		return isBackupTarget;
	}

	public boolean isSoftDelete() {
		return softDelete;
	}

	/**
	 * Only the path can change after construction; the backup id, manager class and flags stay as
	 * constructed.
	 */
	public void updatePaths(String manifestPath) {
		this.manifestPath = manifestPath;
	}

	public boolean isUsingForBackup() {
		return usingForBackup;
	}

	public void setUsingForBackup(boolean usingForBackup) {
		this.usingForBackup = usingForBackup;
	}

	public long getBlockArchiveDataFileSize() {
		return blockArchiveDataFileSize;
	}

	public ManifestManager.IManifestManagerHandler getHandler() {
		return handler;
	}

	public void setHandler(ManifestManager.IManifestManagerHandler handler) {
		this.handler = handler;
	}

	public float getWeakCacheLoadFactor() {
		return weakCacheLoadFactor;
	}

	public void setWeakCacheLoadFactor(float weakCacheLoadFactor) {
		this.weakCacheLoadFactor = weakCacheLoadFactor;
	}

	public float getStrongCacheLoadFactor() {
		return strongCacheLoadFactor;
	}

	public void setStrongCacheLoadFactor(float strongCacheLoadFactor) {
		this.strongCacheLoadFactor = strongCacheLoadFactor;
	}

	public int getStrongCacheMaxSize() {
		return strongCacheMaxSize;
	}

	public void setStrongCacheMaxSize(int strongCacheMaxSize) {
		this.strongCacheMaxSize = strongCacheMaxSize;
	}

	public float getVerifyBlocksLoadFactor() {
		return verifyBlocksLoadFactor;
	}

	public void setVerifyBlocksLoadFactor(float verifyBlocksLoadFactor) {
		this.verifyBlocksLoadFactor = verifyBlocksLoadFactor;
	}

	@Override
	public String toString() {
		// Lists every field, the backup id first and unlabelled, so logs show the full
		// configuration including the setter-driven cache values.
		StringBuilder b = new StringBuilder();
		b.append("ManifestConfiguration[");
		b.append(backupId);
		b.append(", manifestManagerClass = ").append(manifestManagerClass);
		b.append(", manifestPath = ").append(manifestPath);
		b.append(", isBackupTarget = ").append(isBackupTarget);
		b.append(", softDelete = ").append(softDelete);
		b.append(", usingForBackup = ").append(usingForBackup);
		b.append(", blockArchiveDataFileSize = ").append(blockArchiveDataFileSize);
		b.append(", weakCacheLoadFactor = ").append(weakCacheLoadFactor);
		b.append(", strongCacheLoadFactor = ").append(strongCacheLoadFactor);
		b.append(", strongCacheMaxSize = ").append(strongCacheMaxSize);
		b.append(", verifyBlocksLoadFactor = ").append(verifyBlocksLoadFactor);
		b.append("]");
		return b.toString();
	}
	
}
