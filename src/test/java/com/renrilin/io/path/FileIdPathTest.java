/*
 * Covers FileId, which is the 16-byte MD5 of a path's UTF-8 bytes, and the path rules built on it.
 * These rules are getSafePath, getComparePath and getParentPath on Unix and drive-letter paths,
 * containment, ordering of selected against unselected paths, PathSet's choice of the deepest
 * entry, exclude patterns in PathSelectionRules, and replacement of the :user variable.
 */
package com.renrilin.io.path;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.security.MessageDigest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileIdPathTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void fileIdIsTheMd5OfTheSafePath() throws Exception {
		FileId id = FileId.getFileId("/home/ann/docs");
		assertEquals(16, id.length());
		// The id equals a plain MD5 of "/home/ann/docs" in UTF-8.
		assertEquals(new FileId(MessageDigest.getInstance("MD5").digest("/home/ann/docs".getBytes("UTF-8"))), id);
		// The trailing slash of the directory path is dropped before hashing, so it yields the
		// same id.
		assertEquals(id, new Path("/home/ann/docs/", true).getFileId());
		assertEquals(id, new FileId(FileId.fromHex(id.asHex())));
		// The legacy id is computed differently from the same string and must not collide with the
		// current one.
		assertNotEquals(id, FileId.getFileIdLegacy("/home/ann/docs"));
	}

	@Test
	public void constantsAreDistinctAndRootIsTheParentOfSlash() {
		assertEquals(FileId.SLASH_ID, FileId.getFileId("/"));
		assertEquals(FileId.VOLUMES_ID, FileId.getFileId("/Volumes"));
		assertNotEquals(FileId.ROOT_ID, FileId.NULL_ID);
		assertNotEquals(FileId.SLASH_ID, FileId.SLASH_ID_LEGACY);
		assertNotEquals(FileId.VOLUMES_ID, FileId.VOLUMES_ID_LEGACY);
		// Only the filesystem root maps to ROOT_ID as its parent, which keeps it apart from
		// SLASH_ID, the id of "/" itself.
		assertEquals(FileId.ROOT_ID, FileId.getParentFileId(new File("/")));
		assertEquals(FileId.SLASH_ID, FileId.getParentFileId(new File("/tmp")));
		assertEquals(FileId.getFileId("/tmp"), FileId.getParentFileId(new File("/tmp/x.txt")));
	}

	@Test
	public void safeCompareAndParentPaths() {
		assertEquals("/a/b", Path.getSafePath("/a/b/"));
		assertEquals("C:/a", Path.getSafePath("C:/a/"));
		// A root keeps its slash because it is the whole path; only non-root paths lose a trailing
		// slash.
		assertEquals("/", Path.getSafePath("/"));
		assertEquals("C:/", Path.getSafePath("C:/"));
		// Compare paths end in a slash for directories and not for files.
		assertEquals("/a/b/", Path.getComparePath("/a/b", true));
		assertEquals("/a/b", Path.getComparePath("/a/b/", false));
		// A parent path keeps its trailing slash, and a root has no parent, so null is returned.
		assertEquals("/a/", Path.getParentPath("/a/b"));
		assertEquals("/", Path.getParentPath("/a"));
		assertEquals("C:/", Path.getParentPath("C:/a"));
		assertNull(Path.getParentPath("/"));
		assertNull(Path.getParentPath("C:/"));
		assertEquals("b.txt", new Path("/a/b.txt", false).getName());
	}

	@Test
	public void directoriesContainTheirTreeAndFilesOnlyThemselves() {
		Path dir = new Path("/home/all", true);
		assertTrue(dir.contains(new Path("/home/all/x", false)));
		assertTrue(dir.contains(dir));
		// "/home/all1" starts with the text "/home/all" but lies outside it, so containment is not
		// a plain prefix test.
		assertFalse(dir.contains(new Path("/home/all1", true)));
		Path file = new Path("/home/f", false);
		assertTrue(file.contains(new Path("/home/f", false)));
		assertFalse(file.contains(new Path("/home/f2", false)));
		// a selected path sorts ahead of an unselected one at the same place, and differs from it
		Path excluded = new Path("/home/all", true).setSelected(false);
		// Same location, different selection: the selected path sorts first and the two are not
		// equal.
		assertTrue(dir.compareTo(excluded) < 0);
		assertNotEquals(dir, excluded);
	}

	@Test
	public void pathSetSelectsByItsMostSpecificEntry() {
		PathSet set = new PathSet();
		set.addPath(new Path("/home/ann", true));
		// The removal records an exclusion under the added directory.
		set.removePath(new Path("/home/ann/tmp", true));
		// The deepest matching entry decides: docs falls under the selected /home/ann, tmp falls
		// under the excluded /home/ann/tmp, and bob matches no entry and is not selected.
		assertTrue(set.isSelected(new Path("/home/ann/docs/a.txt", false)));
		assertFalse(set.isSelected(new Path("/home/ann/tmp/a.txt", false)));
		assertFalse(set.isSelected(new Path("/home/bob/a.txt", false)));
		// The nested exclusion does not count as a second top-level path.
		assertEquals(1, set.getTopLevelPaths().size());
	}

	@Test
	public void selectionRulesApplyExcludePatterns() {
		PathSet set = new PathSet();
		set.addPath(new Path("/home/ann", true));
		// ".*\\.tmp" excludes names ending in .tmp; the third argument is left null.
		PathSelectionRules rules = new PathSelectionRules(set, new com.renrilin.utils.PatternList(".*\\.tmp"), null);
		assertTrue(rules.isSelected("/home/ann/a.txt", false));
		assertFalse(rules.isSelected("/home/ann/a.tmp", false));
		// isWithinPathSet ignores the patterns and looks only at the path set, so a.tmp is still
		// inside.
		assertTrue(rules.isWithinPathSet(new Path("/home/ann/a.tmp", false)));
	}

	@Test
	public void aFileUnderAVariableStaysASelectedFile() throws Exception {
		File file = tmp.newFile("notes.txt");
		PathSet set = new PathSet();
		// replaceVariables swaps ":user" for the given directory, here the temporary root, so the
		// entry names the file created above.
		set.addPath(new Path(":user/notes.txt", false));
		PathSetVariables.replaceVariables(set, tmp.getRoot().getPath());
		assertTrue(set.isSelected(file));
	}
}
