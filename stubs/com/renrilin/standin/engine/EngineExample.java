package com.renrilin.standin.engine;

import com.renrilin.auth.License;
import com.renrilin.backup.BackupClient;
import com.renrilin.backup.BackupServer;
import com.renrilin.backup.BackupStopCode;
import com.renrilin.backup.DataKey;
import com.renrilin.backup.config.BackupSetConfig;
import com.renrilin.backup.event.backup.BackupStoppedEvent;
import com.renrilin.backup.event.manifest.ManifestValidationDoneEvent;
import com.renrilin.backup.event.restore.RestoreStoppedEvent;
import com.renrilin.backup.event.scan.ScanStoppedEvent;
import com.renrilin.backup.identity.IBackupIdentity;
import com.renrilin.backup.manifest.FileVersion;
import com.renrilin.backup.manifest.SecureFileVersion;
import com.renrilin.backup.restore.BackupQueryData;
import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.backup.restore.SecureRestoreJob;
import com.renrilin.event.Event;
import com.renrilin.io.path.FileId;
import com.renrilin.io.path.Path;
import com.renrilin.io.path.PathSet;
import com.renrilin.messaging.direct.DirectMessageProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Host glue of the backup engine (the part a program that uses the engine supplies): the engine's
 * example. It backs a folder up into an archive directory, lists the archive's root and restores
 * the files into another folder. Source and destination are two managers in this JVM joined by a
 * direct (in-process) session. The licence grants nothing, so the engine's own start of a backup
 * or restore is refused; the example starts the work a granted check leads to: the client's
 * manifest validated and the backup queue started for the set, and the destination's remote
 * restore.
 * <p>
 * Usage: EngineExample FOLDER ARCHIVE_DIR RESTORE_DIR [SOURCE_CACHE_DIR]
 */
public class EngineExample {

	public static final long SOURCE_GUID = 700001L;
	public static final long TARGET_GUID = 700002L;

	private final List<Event> events = new ArrayList<Event>();
	private final DirectMessageProvider provider = new DirectMessageProvider();
	private final EngineBackupManager source;
	private final EngineTargetManager destination;
	private DataKey dataKey;

	public EngineExample(File folder, File archiveDir, File cacheDir) throws Exception {
		EngineConfig sourceConfig = EngineConfig.load();
		sourceConfig.backup.cachePath.setValue(cacheDir.getAbsolutePath());
		BackupSetConfig set = sourceConfig.backup.backupSets.get(BackupSetConfig.DEFAULT_ID);
		set.backupPaths.pathSet.getValue().addPath(new Path(folder.getCanonicalPath() + "/", true));
		sourceConfig.backup.backupSets.addDestination(TARGET_GUID);
		EngineConfig destinationConfig = EngineConfig.load();
		destinationConfig.backup.manifestPath.setValue(archiveDir.getAbsolutePath());

		source = new EngineBackupManager(provider, new EngineIdentity(SOURCE_GUID, true, false, null), sourceConfig);
		destination = new EngineTargetManager(provider, new EngineIdentity(TARGET_GUID, false, true, null),
			destinationConfig);
	}

	/** The listener the example adds to both managers: it keeps every event. */
	public class Recorder implements com.renrilin.backup.event.IBackupListener {
		public void handleEvent(Event event) {
			synchronized (events) {
				events.add(event);
				events.notifyAll();
			}
		}
	}

	/**
	 * Sets both managers up (the licence grants nothing) and joins them by a session.
	 */
	public void start(DataKey key) throws Exception {
		this.dataKey = key;
		License license = new License();
		Recorder recorder = new Recorder();
		List<IBackupIdentity> none = Collections.emptyList();
		destination.setUp(license, Collections.<IBackupIdentity> singletonList(
			new EngineIdentity(SOURCE_GUID, true, false, null)), recorder);
		destination.start();
		source.setUp(license, none, Collections.<IBackupIdentity> singletonList(
			new EngineIdentity(TARGET_GUID, false, true, null)), source, key);
		source.addBackupListener(recorder);
		source.start();
		destination.startPeriodicCheck(60000L);
		source.startPeriodicCheck(60000L);
		provider.openLocalSession(new EngineSession(destination, false, SOURCE_GUID, TARGET_GUID));
		provider.openRemoteSession(new EngineSession(source, true, SOURCE_GUID, TARGET_GUID));
	}

	public EngineBackupManager getSource() {
		return source;
	}

	public EngineTargetManager getDestination() {
		return destination;
	}

	public BackupClient getClient() {
		return source.getBackupClient(TARGET_GUID);
	}

	public BackupServer getServer() {
		return destination.getBackupServer(SOURCE_GUID, TARGET_GUID);
	}

	/**
	 * Waits for the set's scan, then starts behind the licence check: validates the client's
	 * manifest and starts the backup queue for the set. Returns when the backup stopped, with the
	 * queue stopped.
	 */
	public BackupStoppedEvent backup(long timeoutMs) throws Exception {
		long end = System.currentTimeMillis() + timeoutMs;
		int seen = count();
		source.getBackupSetsManager().rescan(true, true, BackupSetConfig.DEFAULT_ID);
		await(ScanStoppedEvent.class, seen, end);
		BackupClient client = getClient();
		// the selector's own validation of the client stops a backup started meanwhile
		while ((!client.isBackupReady() || client.isValidationNeeded() || client.isValidating())
			&& System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		seen = count();
		client.validateManifest();
		await(ManifestValidationDoneEvent.class, seen, end);
		seen = count();
		client.getBackupQueue().startBackup(BackupSetConfig.DEFAULT_ID);
		BackupStoppedEvent stopped;
		do {
			stopped = (BackupStoppedEvent) await(BackupStoppedEvent.class, seen, end);
			seen = indexOf(stopped) + 1;
		} while (stopped.getBackupEntity() != client);
		// what the client's stopBackup does for a backup it selected
		client.getBackupQueue().stopBackup(BackupStopCode.NORMAL);
		return stopped;
	}

	/**
	 * The archive's versions under a folder (FileId.ROOT_ID for the root), read on the
	 * destination and decrypted with the data key.
	 */
	public List<FileVersion> list(FileId folder) throws Exception {
		List<FileVersion> list = new ArrayList<FileVersion>();
		BackupQueryData query = new BackupQueryData(SOURCE_GUID, TARGET_GUID, folder, System.currentTimeMillis(),
			false);
		for (SecureFileVersion fv : getServer().getChildrenFileVersions(query).getFileVersions()) {
			list.add(fv.toFileVersion(new com.renrilin.backup.BackupCiphers(dataKey).getDefaultCipherPair128()));
		}
		return list;
	}

	/**
	 * Restores the paths as of the timestamp into the folder: the destination's remote restore to
	 * the client, which decrypts with the job's data key. Returns when the restore stopped.
	 */
	public RestoreStoppedEvent restore(PathSet paths, long timestamp, DataKey key, File into, long timeoutMs)
		throws Exception {
		RestoreJob job = new RestoreJob(1, SOURCE_GUID, TARGET_GUID);
		job.addRestoreGroup(paths, timestamp);
		job.setRestorePath(into.getAbsolutePath());
		job.setDataKey(key);
		long end = System.currentTimeMillis() + timeoutMs;
		BackupClient client = getClient();
		// the selector's own validation of the client stops (and drops) a restore not selected
		while ((!client.isBackupReady() || client.isValidationNeeded() || client.isValidating())
			&& System.currentTimeMillis() < end) {
			Thread.sleep(10);
		}
		int seen = count();
		client.setRestoreJob(job);
		getServer().startRemoteRestore(SecureRestoreJob.wrap(job));
		RestoreStoppedEvent stopped;
		do {
			stopped = (RestoreStoppedEvent) await(RestoreStoppedEvent.class, seen, end);
			seen = indexOf(stopped) + 1;
		} while (stopped.getBackupEntity() != client);
		// the client drops the job just after telling of the stop
		while (client.hasRestoreJob() && System.currentTimeMillis() < end) {
			Thread.sleep(10);
		}
		return stopped;
	}

	public void close() {
		source.tearDown();
		destination.tearDown();
	}

	private int count() {
		synchronized (events) {
			return events.size();
		}
	}

	private int indexOf(Event event) {
		synchronized (events) {
			return events.indexOf(event);
		}
	}

	private Event await(Class<? extends Event> type, int from, long end) throws Exception {
		synchronized (events) {
			while (true) {
				for (int i = from; i < events.size(); i++) {
					Event e = events.get(i);
					if (type.isInstance(e) && !(e instanceof ScanStoppedEvent && !((ScanStoppedEvent) e).isCompleted())) {
						return events.get(i);
					}
				}
				long left = end - System.currentTimeMillis();
				if (left <= 0) {
					throw new IllegalStateException("Timed out waiting for " + type.getSimpleName());
				}
				events.wait(left);
			}
		}
	}

	public static void main(String[] args) throws Exception {
		BasicConfigurator.configure();
		Logger.getRootLogger().setLevel(Level.INFO);
		if (args.length < 3) {
			System.err.println("usage: EngineExample FOLDER ARCHIVE_DIR RESTORE_DIR [SOURCE_CACHE_DIR]");
			System.exit(2);
		}
		File folder = new File(args[0]);
		File archive = new File(args[1]);
		File restoreDir = new File(args[2]);
		File cache = new File(args.length > 3 ? args[3] : args[1] + "-source");
		EngineExample example = new EngineExample(folder, archive, cache);
		DataKey key = EngineBackupManager.loadOrCreateDataKey(new File(cache, "datakey"));
		try {
			example.start(key);
			BackupStoppedEvent stopped = example.backup(120000L);
			System.out.println("Backup of " + folder + " stopped: " + stopped.getStopReasonCode() + ", completed="
				+ stopped.isCompleted());
			System.out.println("Archive " + new File(archive, String.valueOf(SOURCE_GUID)) + ", root:");
			PathSet all = new PathSet();
			for (FileVersion fv : example.list(FileId.ROOT_ID)) {
				System.out.println("  " + fv.getSourcePath());
				all.addPath(fv.getPath());
			}
			RestoreStoppedEvent restored = example.restore(all, System.currentTimeMillis(), key, restoreDir, 120000L);
			System.out.println("Restored " + restored.getRestoreStats().getNumFilesRestored() + " files into "
				+ restoreDir);
		} finally {
			example.close();
		}
		System.exit(0);
	}
}
