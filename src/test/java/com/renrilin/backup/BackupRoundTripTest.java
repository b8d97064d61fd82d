/*
 * Each test gets a fresh source folder holding a 100000-byte random file, an empty file and a
 * nested text file. setUp also creates an EngineExample with its archive and cache in the
 * temporary folder, loads or creates a data key, and starts the engine; tearDown closes it. Tests
 * back up, then restore through the engine or a RestoreJob into new folders and compare bytes.
 * Others change the archive, the data key or the config to check versions, deletions, large
 * blocks, log resync, decryption, checksums and the licence gate.
 */
package com.renrilin.backup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.renrilin.backup.event.restore.RestoreStoppedEvent;
import com.renrilin.backup.manifest.FileVersion;
import com.renrilin.backup.manifest.Manifest;
import com.renrilin.backup.manifest.ServerManifestManager;
import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.io.path.FileId;
import com.renrilin.io.path.Path;
import com.renrilin.io.path.PathSet;
import com.renrilin.standin.engine.EngineBackupManager;
import com.renrilin.standin.engine.EngineExample;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The engine backs a folder up into an archive and restores it, joined in one JVM through the host
 * glue. The licence grants nothing, so the backup and restore are started behind the licence check.
 */
public class BackupRoundTripTest {

	/**
	 * Limit in ms for each backup or restore the engine waits for; each test's own 60000 ms
	 * timeout bounds the whole test.
	 */
	private static final long TIMEOUT = 30000L;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File src;
	private EngineExample engine;
	private DataKey key;

	@Before
	public void setUp() throws Exception {
		src = tmp.newFolder("src");
		byte[] big = new byte[100000]; // more than one 32 KB block
		// A fixed seed keeps the file's contents the same on every run.
		new Random(7).nextBytes(big);
		Files.write(new File(src, "big.bin").toPath(), big);
		// The zero-length file checks that an empty file restores as an empty file and is not
		// lost.
		Files.write(new File(src, "empty.txt").toPath(), new byte[0]);
		new File(src, "sub").mkdir();
		Files.write(new File(src, "sub/nested.txt").toPath(), "nested".getBytes("UTF-8"));
		engine = new EngineExample(src, new File(tmp.getRoot(), "archive"), new File(tmp.getRoot(), "cache"));
		key = EngineBackupManager.loadOrCreateDataKey(new File(tmp.getRoot(), "cache/datakey"));
		engine.start(key);
	}

	@After
	public void tearDown() {
		engine.close();
	}

	/**
	 * The canonical source folder with a trailing slash; the restore recreates it as out/src,
	 * which is where the tests read.
	 */
	private PathSet srcPaths() throws Exception {
		PathSet paths = new PathSet();
		paths.addPath(new Path(src.getCanonicalPath() + "/", true));
		return paths;
	}

	/**
	 * The timestamp picks the point in time whose versions are restored; the data key may differ
	 * from the one used to back up.
	 */
	private RestoreStoppedEvent restore(long timestamp, DataKey dataKey, File into) throws Exception {
		return engine.restore(srcPaths(), timestamp, dataKey, into, TIMEOUT);
	}

	private static byte[] read(File f) throws Exception {
		return Files.readAllBytes(f.toPath());
	}

	@Test(timeout = 60000)
	public void backupThenRestoreReproducesTheFolder() throws Exception {
		assertTrue(engine.backup(TIMEOUT).isCompleted());

		File out = tmp.newFolder("out");
		// Restoring as of now takes the latest version of every file.
		RestoreStoppedEvent stopped = restore(System.currentTimeMillis(), key, out);

		assertEquals(0, stopped.getRestoreStats().getProblemCount());
		File restored = new File(out, "src");
		// Each file is compared byte for byte, and its name is the assertion message.
		for (String name : new String[] {"big.bin", "empty.txt", "sub/nested.txt"}) {
			assertArrayEquals(name, read(new File(src, name)), read(new File(restored, name)));
		}
	}

	@Test(timeout = 60000)
	public void aLocalRestoreFinishesAHardLinkedFile() throws Exception {
		// The hard link gives big.bin's content a second name, and the local restore must write
		// link.bin with big.bin's bytes.
		Files.createLink(new File(src, "link.bin").toPath(), new File(src, "big.bin").toPath());
		assertTrue(engine.backup(TIMEOUT).isCompleted());

		File out = tmp.newFolder("out");
		// The job is built by hand and started on the server directly, not through engine.restore.
		RestoreJob job = new RestoreJob(1, EngineExample.SOURCE_GUID, EngineExample.TARGET_GUID);
		job.addRestoreGroup(srcPaths(), System.currentTimeMillis());
		job.setRestorePath(out.getAbsolutePath());
		job.setDataKey(key);
		engine.getServer().startLocalRestore(job);
		// The loop polls the job until it completes, and the test timeout ends it if the job never
		// finishes.
		while (!job.isCompleted()) {
			Thread.sleep(20);
		}

		assertEquals(0, job.getProblemCount());
		assertArrayEquals(read(new File(src, "big.bin")), read(new File(out, "src/link.bin")));
	}

	@Test(timeout = 60000)
	public void browseListsWhatWasBackedUp() throws Exception {
		engine.backup(TIMEOUT);

		List<String> names = new ArrayList<String>();
		for (FileVersion fv : engine.list(FileId.getFileId(src))) {
			names.add(fv.getPath().getName());
		}
		java.util.Collections.sort(names);
		// Only direct children of src are listed: sub appears as a folder, and nested.txt inside
		// it does not.
		assertEquals("[big.bin, empty.txt, sub]", names.toString());
	}

	@Test(timeout = 60000)
	public void aChangedFileGivesASecondVersionAndBothRestore() throws Exception {
		File nested = new File(src, "sub/nested.txt");
		engine.backup(TIMEOUT);
		// Taken after the first backup and over a second before the change, so a restore as of
		// this time picks the old content.
		long first = System.currentTimeMillis();
		Thread.sleep(1100);
		Files.write(nested.toPath(), "nested, second version".getBytes("UTF-8"));
		// The modification time is set explicitly after the write, so it is later than at the
		// first backup.
		nested.setLastModified(System.currentTimeMillis());
		assertTrue(engine.backup(TIMEOUT).isCompleted());

		File old = tmp.newFolder("old");
		restore(first, key, old);
		File now = tmp.newFolder("now");
		restore(System.currentTimeMillis(), key, now);

		assertEquals("nested", new String(read(new File(old, "src/sub/nested.txt")), "UTF-8"));
		assertEquals("nested, second version", new String(read(new File(now, "src/sub/nested.txt")), "UTF-8"));
	}

	@Test(timeout = 60000)
	public void aDeletedFileIsRestoredOnlyAsOfATimeBeforeItsDeletion() throws Exception {
		assertTrue(engine.backup(TIMEOUT).isCompleted());
		// Same timing as above: a restore as of this time comes from before the deletion.
		long first = System.currentTimeMillis();
		Thread.sleep(1100);
		assertTrue(new File(src, "sub/nested.txt").delete());
		assertTrue(engine.backup(TIMEOUT).isCompleted());

		File old = tmp.newFolder("old");
		restore(first, key, old);
		File now = tmp.newFolder("now");
		restore(System.currentTimeMillis(), key, now);

		assertTrue(new File(old, "src/sub/nested.txt").exists());
		// As of now the deleted file is gone, while the files that remain still restore.
		assertFalse(new File(now, "src/sub/nested.txt").exists());
		assertTrue(new File(now, "src/big.bin").exists());
	}

	@Test(timeout = 60000)
	public void aFileFromTheConfiguredLargeFileBytesIsSavedInLargeBlocks() throws Exception {
		// With largeFileBytes at 50000, the 100000-byte big.bin counts as a large file.
		engine.getSource().getConfig().largeFileBytes.setValue(50000L);
		assertTrue(engine.backup(TIMEOUT).isCompleted());

		ServerManifestManager mgr = engine.getServer().getManifestMgr();
		Manifest archive = mgr.openManifest();
		try {
			// 100000 bytes: one block of largeBlockSize (128 KB), not four of blockSize (32 KB)
			assertEquals(1, archive.getFileManifest().getFileHistory(FileId.getFileId(new File(src, "big.bin")))
				.getLatestBlockList().length);
		} finally {
			mgr.closeManifest(archive);
		}
	}

	@Test(timeout = 60000)
	public void aVersionMissingFromTheArchivesLogIsSentAgain() throws Exception {
		assertTrue(engine.backup(TIMEOUT).isCompleted());
		ServerManifestManager mgr = engine.getServer().getManifestMgr();
		Manifest archive = mgr.openManifest();
		try {
			// the archive's log lost its last record, the source's last version added
			archive.getTxLog().truncateRecords(1);
		} finally {
			mgr.closeManifest(archive);
		}
		// the sync finds the archive's last tx in the source's log: the source rolls back what
		// came after it, and the next backup sends that file again
		assertTrue(engine.backup(TIMEOUT).isCompleted());
		assertTrue(engine.backup(TIMEOUT).isCompleted());
		// Session stats refer to the last backup, which sent that one file again and nothing else.
		assertEquals(1, engine.getClient().getStats().getSessionFilesCompleted());
	}

	@Test(timeout = 60000)
	public void aWrongDataKeyFailsToDecrypt() throws Exception {
		engine.backup(TIMEOUT);
		// Clone so the real key stays as it is; flipping the lowest bit of the first byte gives a
		// key that differs in just one bit.
		byte[] other = key.array().clone();
		other[0] ^= 1;

		File out = tmp.newFolder("out");
		RestoreStoppedEvent stopped = restore(System.currentTimeMillis(), new DataKey(other), out);

		assertTrue(stopped.getRestoreStats().getProblemCount() > 0);
		// With the wrong key, big.bin is not written at all, not even partly.
		assertFalse(new File(out, "src/big.bin").exists());
	}

	@Test(timeout = 60000)
	public void aCorruptedBlockIsCaughtByItsChecksum() throws Exception {
		engine.backup(TIMEOUT);
		// The engine is closed before the archive is edited, and a new engine is started on the
		// same folders, so the restore reads the edited file.
		engine.close();
		File data = null;
		for (File dir : new File(tmp.getRoot(), "archive/" + EngineExample.SOURCE_GUID).listFiles()) {
			if (dir.getName().startsWith("cpbf")) {
				data = new File(dir, "cpbdf");
			}
		}
		RandomAccessFile raf = new RandomAccessFile(data, "rw");
		// Inverts every bit of the middle byte: read it, seek back because the read moved the
		// position, then write it XOR 0xff.
		raf.seek(raf.length() / 2);
		int b = raf.read();
		raf.seek(raf.length() / 2);
		raf.write(b ^ 0xff);
		raf.close();
		engine = new EngineExample(src, new File(tmp.getRoot(), "archive"), new File(tmp.getRoot(), "cache"));
		engine.start(key);

		File out = tmp.newFolder("out");
		RestoreStoppedEvent stopped = restore(System.currentTimeMillis(), key, out);

		assertTrue(stopped.getRestoreStats().getFailedChecksumCount() > 0);
		// Besides the counted checksum failure, nested.txt must still restore byte for byte.
		assertArrayEquals(read(new File(src, "sub/nested.txt")), read(new File(out, "src/sub/nested.txt")));
	}

	@Test(timeout = 60000)
	public void withoutAGrantingLicenceStartBackupStartsNothing() throws Exception {
		BackupClient client = engine.getClient();
		// Waits until the client is ready and no validation is pending or running, so startBackup
		// meets the licence check and not an unfinished startup.
		while (!client.isBackupReady() || client.isValidationNeeded() || client.isValidating()) {
			Thread.sleep(20);
		}

		// The licence grants nothing, so this start must be refused: nothing is selected, nothing
		// is validating and the queue does not run.
		client.startBackup(1L);

		assertFalse(client.isSelectedForBackup());
		assertFalse(client.isValidating());
		assertFalse(client.getBackupQueue().isRunning());
	}
}
