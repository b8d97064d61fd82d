package com.renrilin.backup.path;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.renrilin.backup.BackupClient;
import com.renrilin.backup.DataKey;
import com.renrilin.backup.config.BackupSetConfig;
import com.renrilin.backup.manifest.FileVersion;
import com.renrilin.backup.save.FileTodoStats;
import com.renrilin.io.path.FileId;
import com.renrilin.standin.engine.EngineBackupManager;
import com.renrilin.standin.engine.EngineExample;

import java.io.File;
import java.nio.file.Files;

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

	@Test(timeout = 60000)
	public void aFileChangedAfterTheBackupIsPickedUpWithoutAScan() throws Exception {
		File src = tmp.newFolder("src");
		File file = new File(src, "a.txt");
		Files.write(file.toPath(), "first".getBytes("UTF-8"));
		EngineExample engine = new EngineExample(src, new File(tmp.getRoot(), "archive"), new File(tmp.getRoot(), "cache"));
		BackupSetConfig set = engine.getSource().getConfig().backupSets.get(BackupSetConfig.DEFAULT_ID);
		set.watchFiles.setValue(true);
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
			Files.write(file.toPath(), "second, longer!".getBytes("UTF-8"));
			// the flush hands the watcher's finds on without waiting out the scheduled delay
			while (todo.getNumRemainingFilesToBackup() == 0) {
				Thread.sleep(200L);
				engine.getSource().getBackupSetsManager().flushScheduledFiles(BackupSetConfig.DEFAULT_ID, 1000L);
			}
			assertEquals(scanned, engine.getSource().getBackupSetsManager().getScanStats(BackupSetConfig.DEFAULT_ID).getLastCompletedScanDate());

			// the backup started behind the licence check takes the change in
			client.getBackupQueue().startBackup(BackupSetConfig.DEFAULT_ID);
			long length = 0;
			while (length != 15) {
				Thread.sleep(100L);
				for (FileVersion fv : engine.list(FileId.getFileId(src))) {
					length = fv.getVersion().getSourceLength();
				}
			}
		} finally {
			engine.close();
		}
	}
}
