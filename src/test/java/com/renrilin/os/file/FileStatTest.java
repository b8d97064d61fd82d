/*
 * On systems other than Windows, makes a 3-byte file and a symlink to it. It checks that FileStat
 * tells file, directory and symlink apart and that readlink returns the target path. After the
 * target is deleted, the link must still exist while the file does not, and readlink on a plain
 * directory returns null.
 */
package com.renrilin.os.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import com.renrilin.io.FileUtility;
import com.renrilin.os.posix.PosixFileCommands;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileStatTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void posixStatTellsFilesDirectoriesAndSymlinksApart() throws Exception {
		// Skipped on Windows because the test needs POSIX symlinks.
		assumeFalse(SystemProperties.isOs(Os.Windows));
		File file = tmp.newFile("f.txt");
		FileUtility.writeBytes(file.getPath(), new byte[] { 1, 2, 3 });
		File link = new File(tmp.getRoot(), "link");
		PosixFileCommands.symlink(file.getPath(), link.getPath());

		FileStat fs = FileStat.getFileStat(file);
		assertTrue(fs.isFile());
		assertEquals(3, fs.length());
		assertTrue(FileStat.getFileStat(tmp.getRoot()).isDirectory());
		FileStat ls = FileStat.getFileStat(link);
		assertTrue(ls.isSymlink());
		// A length of 0 rather than the target's 3 shows that getFileStat reports the link itself
		// without following it.
		assertEquals(0, ls.length());
		assertEquals(file.getPath(), PosixFileCommands.readlink(link));

		// a dangling link still exists as a link
		file.delete();
		assertTrue(PosixFileCommands.symlinkExists(link));
		assertFalse(FileStat.getFileStat(file).exists());
		// A path that is not a link gives null rather than an exception.
		assertNull(PosixFileCommands.readlink(tmp.getRoot()));
	}
}
