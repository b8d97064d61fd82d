package com.renrilin.standin.engine;

import com.renrilin.backup.BackupManager;
import com.renrilin.backup.BackupManagerContext;
import com.renrilin.backup.DataKey;
import com.renrilin.backup.config.BackupSetConfig;
import com.renrilin.backup.identity.BackupSourceIdentityProperties;
import com.renrilin.backup.identity.IBackupIdentity;
import com.renrilin.crashplan.android.model.SecurityKeyType;
import com.renrilin.logging.Logger;
import com.renrilin.messaging.IMessageProvider;
import com.renrilin.os.VolumeWatcher;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;

/**
 * Host glue of the backup engine (the part a program that uses the engine supplies): the concrete
 * BackupManager of the computer that backs up (the source). It answers the engine's questions about
 * the host (never busy, paused or on battery, not a hosted destination), gives the source identity
 * properties the destination keeps, keeps the data key in a key file, creates the cache folder and
 * runs the periodic check. The destination side is EngineTargetManager.
 */
public class EngineBackupManager extends BackupManager {

	private static final Logger log = Logger.getLogger(EngineBackupManager.class.getName());

	private EnginePeriodicCheck check;

	public EngineBackupManager(IMessageProvider provider, IBackupIdentity self, EngineConfig config) {
		super(new BackupManagerContext(provider, self, config.backup, new VolumeWatcher()));
		new File(config.backup.cachePath.getValue()).mkdirs();
	}

	/**
	 * The data key kept Base64 in the file; a new random one is written there when the file is
	 * missing.
	 */
	public static DataKey loadOrCreateDataKey(File file) throws IOException {
		if (file.exists()) {
			return new DataKey(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		}
		byte[] key = new byte[DataKey.LENGTH];
		new SecureRandom().nextBytes(key);
		DataKey dataKey = new DataKey(key);
		file.getAbsoluteFile().getParentFile().mkdirs();
		Files.write(file.toPath(), dataKey.encode().getBytes(StandardCharsets.UTF_8));
		return dataKey;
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

	@Override
	public boolean isSystemBusy() {
		return false;
	}

	@Override
	public boolean isSystemPaused() {
		return false;
	}

	@Override
	public boolean isBatteryBlocked() {
		return false;
	}

	@Override
	public void watcherUnavailable() {
		log.info("File watching unavailable; changes are found by the scheduled scans.");
	}

	@Override
	public long calculateNextBackupTimestamp(Long backupSetId, boolean hostedDestination) {
		BackupSetConfig set = getConfig().backupSets.get(backupSetId);
		long frequency = set != null ? set.retentionPolicy.backupFrequency.getValue() : 900000L;
		return System.currentTimeMillis() + frequency;
	}

	@Override
	public BackupSourceIdentityProperties getBackupSourceIdentityProperties(long guid) {
		DataKey key = getDataKey();
		return new BackupSourceIdentityProperties("engine", "", "", 0, 0, "", getSelf().getGuid(), guid,
			SecurityKeyType.CustomKey, key != null ? key.getChecksum() : null, null);
	}

	@Override
	public boolean isHostedDestination() {
		return false;
	}
}
