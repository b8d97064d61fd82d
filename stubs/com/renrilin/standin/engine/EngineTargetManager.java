package com.renrilin.standin.engine;

import com.renrilin.backup.BackupManagerContext;
import com.renrilin.backup.TargetBackupManager;
import com.renrilin.backup.identity.BackupSourceIdentityProperties;
import com.renrilin.backup.identity.IBackupIdentity;
import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.messaging.IMessageProvider;
import com.renrilin.os.VolumeWatcher;

import java.io.File;
import java.util.Collection;

/**
 * Host glue of the backup engine (the part a program that uses the engine supplies): the
 * destination's manager, a TargetBackupManager that keeps one archive per source under the
 * config's manifestPath (created here) and runs the periodic check. It is no hosted destination
 * and links no related sources.
 */
public class EngineTargetManager extends TargetBackupManager {

	private EnginePeriodicCheck check;

	public EngineTargetManager(IMessageProvider provider, IBackupIdentity self, EngineConfig config) {
		super(new BackupManagerContext(provider, self, config.backup, new VolumeWatcher()));
		new File(config.backup.manifestPath.getValue()).mkdirs();
	}

	public synchronized void startPeriodicCheck(long periodMs) {
		if (check == null) {
			check = new EnginePeriodicCheck(this, periodMs);
		}
	}

	@Override
	public void tearDown() {
		synchronized (this) {
			if (check != null) {
				check.cancel();
				check = null;
			}
		}
		super.tearDown();
	}

	/**
	 * A source's archive is the identity's own path, else manifestPath/&lt;source guid&gt;.
	 */
	@Override
	protected String buildManifestPath(IBackupIdentity source) {
		if (source.getManifestPath() == null) {
			source.setManifestPath(getConfig().manifestPath.getValue() + "/" + source.getGuid());
		}
		return source.getManifestPath();
	}

	/** Asked only by a backup client; a destination has none. */
	@Override
	public BackupSourceIdentityProperties getBackupSourceIdentityProperties(long guid) {
		return null;
	}

	@Override
	public boolean isHostedDestination() {
		return false;
	}

	@Override
	public boolean isHostedRestoreAuthorized(long sourcePCGuid) {
		return true;
	}

	@Override
	protected Collection<IBackupIdentity> getRelatedSourceIdentities(long sourceGuid, boolean includeSelf) {
		return null;
	}

	@Override
	public IBackupIdentity validatePushRestoreJob(RestoreJob job) {
		return null;
	}
}
