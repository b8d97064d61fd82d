/*
 * Builds a history of three versions whose block lists share blocks. It then removes the first
 * two, one through the list form and one by its key, and checks that the last version's full block
 * list is still rebuilt exactly.
 */
package com.renrilin.backup.manifest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.renrilin.io.path.FileId;

import java.util.Arrays;

import org.junit.Test;

public class FileHistoryTest {

	@Test
	public void removingVersionsKeepsTheBlockListsOfTheVersionsAfterThem() throws Exception {
		FileHistory history = new FileHistory(FileId.getFileId("/a"));
		long[][] lists = { { 1, 2, 3, 4 }, { 1, 2, 3, 5 }, { 9, 1, 2, 3, 5, 6 } };
		for (int i = 0; i < lists.length; i++) {
			// Each version is keyed 1, 2 and 3, the numbers that getVersionData, removeVersionData
			// and getBlockList use below.
			history.addVersionData(new Version(i + 1, i + 1, 1, null, (byte) 0), (short) 0, -1, null, lists[i]);
		}

		// the later versions' block infos are instructions against the removed first one
		history.removeVersionDatas(Arrays.asList(history.getVersionData(1)));
		history.removeVersionData(2);

		assertEquals(1, history.getNumVersions());
		assertArrayEquals(lists[2], history.getBlockList(3));
	}
}
