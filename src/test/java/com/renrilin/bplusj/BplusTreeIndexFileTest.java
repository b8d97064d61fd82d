/*
 * Exercises the on-disk B+ tree index. Keys are set, one is removed and the file is closed, and
 * after reopening the keys are walked in key order. An uncommitted set is undone by abort. A file
 * of zeros is reported through BplusTreeCleared and left open, empty and usable.
 */
package com.renrilin.bplusj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.renrilin.io.IOIterator;
import com.renrilin.utils.ByteArray;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BplusTreeIndexFileTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Builds a four-byte key from up to four values and zero-pads the rest, so key(1, 2) is 01 02
	 * 00 00.
	 */
	private static ByteArray key(int... b) {
		byte[] a = new byte[4];
		for (int i = 0; i < b.length; i++) {
			a[i] = (byte) b[i];
		}
		return new ByteArray(a);
	}

	@Test
	public void storesReopensAndWalksKeysInOrder() throws Exception {
		String path = new File(tmp.getRoot(), "index.bpt").getPath();
		BplusTreeIndexFile index = new BplusTreeIndexFile(path, 4);
		index.open();
		index.set(key(9), 900L);
		index.set(key(1, 2), 120L, false); // pending until close commits it
		index.set(key(-1), -10L);
		index.set(key(5), 500L);
		// The key is removed before close, so the reopened index must answer -1 for its position.
		index.removeKey(key(5));
		index.close();

		BplusTreeIndexFile reopened = new BplusTreeIndexFile(path, 4);
		reopened.open();
		List<ByteArray> keys = new ArrayList<ByteArray>();
		for (IOIterator<ByteArray> it = reopened.keyIterator(); it.hasNext();) {
			keys.add(it.next());
		}
		// ByteArray order: signed bytes, so 0xff.. sorts first
		assertEquals(Arrays.asList(key(-1), key(1, 2), key(9)), keys);
		assertEquals(120L, reopened.getPosition(key(1, 2)));
		assertEquals(-1L, reopened.getPosition(key(5)));

		// This key is set without committing, like the 120L key was, so abort discards it while
		// the committed keys remain.
		reopened.set(key(7), 700L, false);
		reopened.abort();
		assertFalse(reopened.containsKey(key(7)));
		assertTrue(reopened.containsKey(key(9)));
		reopened.close();
	}

	@Test
	public void aCorruptFileIsWipedAndReportedAsCleared() throws Exception {
		File file = new File(tmp.getRoot(), "bad.bpt");
		FileOutputStream out = new FileOutputStream(file);
		// Sixty-four zero bytes are not a valid index, which open must detect.
		out.write(new byte[64]);
		out.close();

		BplusTreeIndexFile index = new BplusTreeIndexFile(file.getPath(), 4);
		try {
			index.open();
			fail("a corrupt index must be reported");
		} catch (BplusTreeCleared expected) {
		}
		// Open reports the clearing by throwing, yet still leaves the index open, emptied and
		// ready for new keys.
		assertTrue(index.isOpen());
		assertEquals(0, index.getNumberOfKeys());
		index.set(key(3), 30L);
		assertEquals(30L, index.getPosition(key(3)));
		index.close();
	}
}
