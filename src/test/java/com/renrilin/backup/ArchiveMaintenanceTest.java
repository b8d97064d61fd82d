/*
 * Builds a three-version history of big.bin: one backup, then two rewrites with file watching on.
 * After each rewrite the test waits until the change is queued, starts the queue, and waits until
 * the listing shows the new length. It then runs archive maintenance and polls until it ends. It
 * checks the version count, the block data size and a full restore, and finally backs up once more
 * to see the source's own manifest take on the reduced history.
 */
package com.renrilin.backup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.renrilin.backup.config.BackupSetConfig;
import com.renrilin.backup.event.restore.RestoreStoppedEvent;
import com.renrilin.backup.manifest.BackupArchiveProperties;
import com.renrilin.backup.manifest.FileHistory;
import com.renrilin.backup.manifest.FileVersion;
import com.renrilin.backup.manifest.Manifest;
import com.renrilin.backup.manifest.ServerManifestManager;
import com.renrilin.io.path.FileId;
import com.renrilin.io.path.Path;
import com.renrilin.io.path.PathSet;
import com.renrilin.standin.engine.EngineBackupManager;
import com.renrilin.standin.engine.EngineExample;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * An archive with more versions of a file than the retention policy keeps: maintenance removes
 * the versions the policy drops, compacts away the blocks only they used, and what remains still
 * restores.
 */
public class ArchiveMaintenanceTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test(timeout = 90000)
	public void maintenanceKeepsOnlyThePolicysVersionsShrinksTheArchiveAndStillRestores() throws Exception {
		File src = tmp.newFolder("src");
		File big = new File(src, "big.bin");
		// A fixed seed gives the same contents on each run; the three contents differ in length
		// (100000, 110000, 120000), so the listed length tells which version is newest.
		Random random = new Random(11);
		Files.write(big.toPath(), bytes(random, 100000));
		Files.write(new File(src, "keep.txt").toPath(), "kept".getBytes("UTF-8"));
		File archive = new File(tmp.getRoot(), "archive");
		EngineExample engine = new EngineExample(src, archive, new File(tmp.getRoot(), "cache"));
		BackupSetConfig set = engine.getSource().getConfig().backupSets.get(BackupSetConfig.DEFAULT_ID);
		set.watchFiles.setValue(true);
		set.retentionPolicy.versionLastWeekInterval.setValue(60 * 24 * 14); // one version in the last week
		engine.getSource().getConfig().manualFileChangeCheckInterval.setValue(200L);
		DataKey key = EngineBackupManager.loadOrCreateDataKey(new File(tmp.getRoot(), "cache/datakey"));
		try {
			engine.start(key);
			assertTrue(engine.backup(30000L).isCompleted());
			BackupClient client = engine.getClient();
			// Keeps the two rewritten contents so the restored file can be compared with the last
			// one.
			byte[][] versions = new byte[2][];
			for (int i = 0; i < 2; i++) {
				// the example starts the queue behind the licence check, so it stops it too
				client.getBackupQueue().stopBackup(BackupStopCode.NORMAL);
				// The one-second pause separates the rewrite in time from the backup before it.
				Thread.sleep(1000L);
				// i = 0 gives 110000 bytes and i = 1 gives 120000.
				versions[i] = bytes(random, 110000 + i * 10000);
				Files.write(big.toPath(), versions[i]);
				// the watcher finds the change; the flush hands it on without the scheduled delay
				while (client.getStats().getFileTodoStats(BackupSetConfig.DEFAULT_ID).getNumRemainingFilesToBackup() == 0) {
					Thread.sleep(200L);
					engine.getSource().getBackupSetsManager().flushScheduledFiles(BackupSetConfig.DEFAULT_ID, 1000L);
				}
				client.getBackupQueue().startBackup(BackupSetConfig.DEFAULT_ID);
				// latest gives -1 while big.bin is not listed, so this waits until the version
				// with exactly this content's length has been backed up.
				while (latest(engine, src, "big.bin") != versions[i].length) {
					Thread.sleep(100L);
				}
			}
			BackupServer server = engine.getServer();
			ServerManifestManager mgr = server.getManifestMgr();
			// Three versions: the first backup's 100000 bytes plus the two rewrites.
			assertEquals(3, history(mgr, big).getNumVersions());
			long before = archiveSize(archive);

			// Maintenance goes on in the background; the loop below polls until the archive is
			// neither reducing nor being maintained, and the test timeout bounds the wait.
			server.maintainArchive(false);
			BackupArchiveProperties props = mgr.getProperties();
			while (props.isReducing() || server.isArchiveBeingMaintained()) {
				Thread.sleep(100L);
			}

			// the last week keeps one version: the newest
			FileHistory history = history(mgr, big);
			assertEquals(1, history.getNumVersions());
			// 120000 is the length of versions[1], the last content written.
			assertEquals(120000, history.getLastVersionData().getSourceLength());
			// Measured against the size taken before maintenance, so the block data files must
			// have shrunk once the dropped versions' blocks were compacted away.
			assertTrue(archiveSize(archive) < before);
			File out = tmp.newFolder("out");
			RestoreStoppedEvent restored = engine.restore(srcPaths(src), System.currentTimeMillis(), key, out, 30000L);
			assertEquals(0, restored.getRestoreStats().getProblemCount());
			assertArrayEquals(versions[1], Files.readAllBytes(new File(out, "src/big.bin").toPath()));
			assertEquals("kept", new String(Files.readAllBytes(new File(out, "src/keep.txt").toPath()), "UTF-8"));

			// the next backup syncs the source's manifest with the reduced archive
			client.getBackupQueue().stopBackup(BackupStopCode.NORMAL);
			assertTrue(engine.backup(30000L).isCompleted());
			Manifest local = client.getManifestMgr().openManifest();
			try {
				assertEquals(1, local.getFileManifest().getFileHistory(FileId.getFileId(big)).getNumVersions());
			} finally {
				client.getManifestMgr().closeManifest(local);
			}
		} finally {
			engine.close();
		}
	}

	/**
	 * Draws from the shared Random, so successive calls give different contents in a fixed order.
	 */
	private static byte[] bytes(Random random, int size) {
		byte[] b = new byte[size];
		random.nextBytes(b);
		return b;
	}

	/**
	 * Returns the source length of the version the listing of dir gives for the named file, or -1
	 * if that name is not listed.
	 */
	private static long latest(EngineExample engine, File dir, String name) throws Exception {
		for (FileVersion fv : engine.list(FileId.getFileId(dir))) {
			if (fv.getPath().getName().equals(name)) {
				return fv.getVersion().getSourceLength();
			}
		}
		return -1;
	}

	/**
	 * The whole source folder as one path, canonical and with a trailing slash; restores land
	 * under out/src.
	 */
	private static PathSet srcPaths(File src) throws Exception {
		PathSet paths = new PathSet();
		paths.addPath(new Path(src.getCanonicalPath() + "/", true));
		return paths;
	}

	/**
	 * The server manifest is opened only for this lookup and closed in finally even if the lookup
	 * throws.
	 */
	private static FileHistory history(ServerManifestManager mgr, File file) throws Exception {
		Manifest manifest = mgr.openManifest();
		try {
			return manifest.getFileManifest().getFileHistory(FileId.getFileId(file));
		} finally {
			mgr.closeManifest(manifest);
		}
	}

	/** The block data files' length. */
	private static long archiveSize(File archive) {
		// Counts only subfolders of the source's folder whose names start with cpbf, each by the
		// length of its cpbdf file; other files in the archive are left out.
		long size = 0;
		for (File dir : new File(archive, String.valueOf(EngineExample.SOURCE_GUID)).listFiles()) {
			if (dir.getName().startsWith("cpbf")) {
				size += new File(dir, "cpbdf").length();
			}
		}
		return size;
	}
}
