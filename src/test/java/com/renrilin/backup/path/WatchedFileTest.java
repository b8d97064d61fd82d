package com.renrilin.backup.path;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.renrilin.backup.BackupClient;
import com.renrilin.backup.DataKey;
import com.renrilin.backup.config.BackupSetConfig;
import com.renrilin.backup.event.restore.RestoreStoppedEvent;
import com.renrilin.backup.save.FileTodoStats;
import com.renrilin.io.path.Path;
import com.renrilin.io.path.PathSet;
import com.renrilin.standin.engine.EngineBackupManager;
import com.renrilin.standin.engine.EngineExample;
import com.renrilin.utils.SystemProperties;

import java.io.File;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * After the first backup, a changed file reaches the backup's to-do list through the watcher
 * (polling driver, scheduled file queue), with no scan, and the running backup takes it in.
 */
public class WatchedFileTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void devEnv() {
		// the scheduled file queue's floor for its delay is 1 s in a dev environment (else 1 min)
		System.setProperty("c42.system.build.env", "dev");
		SystemProperties.init();
		try { org.apache.log4j.Logger.getRootLogger().addAppender(new org.apache.log4j.FileAppender(new org.apache.log4j.PatternLayout("%d %t %c{1} %p %m%n"), "/tmp/upkeep-dbg.log", false)); org.apache.log4j.Logger.getRootLogger().setLevel(org.apache.log4j.Level.INFO); } catch (Exception e) { throw new RuntimeException(e); } // DEBUG-TMP
	}

	@AfterClass
	public static void noDevEnv() {
		System.clearProperty("c42.system.build.env");
		SystemProperties.init();
	}

	@Test(timeout = 150000)
	public void aFileChangedAfterTheBackupIsPickedUpWithoutAScan() throws Exception {
		File src = tmp.newFolder("src");
		File file = new File(src, "a.txt");
		Files.write(file.toPath(), "first".getBytes("UTF-8"));
		EngineExample engine = new EngineExample(src, new File(tmp.getRoot(), "archive"), new File(tmp.getRoot(), "cache"));
		BackupSetConfig set = engine.getSource().getConfig().backupSets.get(BackupSetConfig.DEFAULT_ID);
		set.watchFiles.setValue(true);
		set.retentionPolicy.backupFrequency.setValue(1000L);
		engine.getSource().getConfig().manualFileChangeCheckInterval.setValue(200L);
		DataKey key = EngineBackupManager.loadOrCreateDataKey(new File(tmp.getRoot(), "cache/datakey"));
		try {
			engine.start(key);
			assertTrue(engine.backup(30000L).isCompleted());
			BackupClient client = engine.getClient();
			FileTodoStats todo = client.getStats().getFileTodoStats(BackupSetConfig.DEFAULT_ID);
			assertEquals(0, todo.getNumRemainingFilesToBackup());
			long scanned = engine.getSource().getBackupSetsManager().getScanStats(BackupSetConfig.DEFAULT_ID).getLastCompletedScanDate();

			Thread.sleep(1000L);
			Files.write(file.toPath(), "second, longer".getBytes("UTF-8"));
			while (todo.getNumRemainingFilesToBackup() == 0) {
				Thread.sleep(100L);
			}
			assertEquals(scanned, engine.getSource().getBackupSetsManager().getScanStats(BackupSetConfig.DEFAULT_ID).getLastCompletedScanDate());

			client.getBackupQueue().startBackup(BackupSetConfig.DEFAULT_ID);
			while (todo.getNumRemainingFilesToBackup() > 0 || client.isBackingUp()) {
				Thread.sleep(100L);
			}
			{ com.renrilin.backup.manifest.Manifest m = engine.getServer().getManifestMgr().openManifest(); System.err.println("DBG-TMP " + m.getFileManifest().getFileHistory(com.renrilin.io.path.FileId.getFileId(file)).toDebugString()); engine.getServer().getManifestMgr().closeManifest(m); } // DEBUG-TMP
			PathSet paths = new PathSet();
			paths.addPath(new Path(src.getCanonicalPath() + "/", true));
			File out = tmp.newFolder("out");
			RestoreStoppedEvent restored = engine.restore(paths, System.currentTimeMillis(), key, out, 30000L);
			assertEquals(0, restored.getRestoreStats().getProblemCount());
			assertEquals("second, longer", new String(Files.readAllBytes(new File(out, "src/a.txt").toPath()), "UTF-8"));
		} finally {
			engine.close();
		}
	}
}
