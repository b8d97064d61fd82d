/*
 * Captures metadata bytes of a file and of a directory after setting their POSIX permissions,
 * rebuilds AMetadata from those bytes, and applies it to other paths through the platform handler.
 * The file's mode is applied at once. The first apply of a directory item defers it and leaves the
 * mode unchanged; the second apply sets the mode.
 */
package com.renrilin.os.metadata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import com.renrilin.os.file.FileStat;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MetadataServicesTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Permissions are set before capture so the metadata carries them, and it passes through its
	 * byte form as a restore would.
	 */
	private static AMetadata metadataOf(File f, String perms) throws Exception {
		Files.setPosixFilePermissions(f.toPath(), PosixFilePermissions.fromString(perms));
		MetadataServices ms = MetadataServices.getInstance();
		return ms.buildMetadata(ByteBuffer.wrap(ms.getMetadataBytes(f)));
	}

	private static String perms(File f) throws Exception {
		return PosixFilePermissions.toString(Files.getPosixFilePermissions(f.toPath()));
	}

	@Test
	public void modeIsRestoredAndADirectoryIsDeferredOnce() throws Exception {
		assumeFalse(SystemProperties.isOs(Os.Windows));
		IMetadataHandler handler = MetadataServices.getInstance().getHandler();

		AMetadata fileMd = metadataOf(tmp.newFile("src"), "rw-r-----");
		// A newly created file has a single hard link.
		assertEquals(1, fileMd.getHardLinkCount());
		File restored = tmp.newFile("restored");
		MetadataItem item = new MetadataItem(restored, FileStat.Type.FILE, 0L, fileMd, false);
		handler.applyMetadata(item);
		assertTrue(item.isApplied());
		assertEquals("rw-r-----", perms(restored));

		AMetadata dirMd = metadataOf(tmp.newFolder("srcdir"), "rwx------");
		File dir = tmp.newFolder("dir");
		// A mode different from the captured one makes any early change visible.
		Files.setPosixFilePermissions(dir.toPath(), PosixFilePermissions.fromString("rwxr-xr-x"));
		MetadataItem dirItem = new MetadataItem(dir, FileStat.Type.DIR, 0L, dirMd, false);
		handler.applyMetadata(dirItem);
		assertTrue(dirItem.isDeferred());
		// Deferred, so the mode is still the one set above.
		assertEquals("rwxr-xr-x", perms(dir));
		// Applying the same item again carries out the deferred work and clears the flag.
		handler.applyMetadata(dirItem);
		assertFalse(dirItem.isDeferred());
		assertEquals("rwx------", perms(dir));
	}
}
