/*
 * Writes through DataFile and RecordFile, closes them, reopens the same path and reads the values
 * back. A further test checks that reading after close throws DataFileClosedException.
 */
package com.renrilin.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.ByteBuffer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DataFileTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void dataFileKeepsHeaderAndValuesAcrossReopen() throws Exception {
		String path = new File(tmp.getRoot(), "data").getPath();
		DataFile df = new DataFile(path, 4);
		df.open();
		assertEquals(4, df.getDataSize()); // header written
		// The long goes at offset 4, just after the 4-byte header, and takes bytes 4 to 11, so the
		// following write appends at 12.
		df.writeLong(4, 42L);
		df.write(ByteBuffer.wrap(new byte[] { 1, 2, 3 }));
		df.close();

		DataFile again = new DataFile(path, 4);
		again.open();
		// 15 = a 4-byte header + an 8-byte long + 3 appended bytes, so the reopened file keeps its
		// size.
		assertEquals(15, again.getDataSize());
		assertEquals(42L, again.getLong(4));
		// Reads 3 bytes starting at offset 12, which are the ones appended before the close.
		assertArrayEquals(new byte[] { 1, 2, 3 }, again.getBytes(3, 12));
		again.close();
	}

	@Test(expected = DataFileClosedException.class)
	public void readingAClosedFileThrows() throws Exception {
		// The constructor without a size argument is used here.
		DataFile df = new DataFile(new File(tmp.getRoot(), "closed").getPath());
		df.open();
		df.close();
		df.getInt(0);
	}

	@Test
	public void recordFileCountsWholeRecordsAcrossReopen() throws Exception {
		String path = new File(tmp.getRoot(), "records").getPath();
		RecordFile rf = new RecordFile(path, 4, 2);
		rf.open();
		// Eight bytes become two 4-byte records, so record 1 is the run of 2s.
		rf.write(ByteBuffer.wrap(new byte[] { 1, 1, 1, 1, 2, 2, 2, 2 }));
		rf.close();

		RecordFile again = new RecordFile(path, 4, 2);
		again.open();
		assertEquals(2, again.getNumRecords());
		assertArrayEquals(new byte[] { 2, 2, 2, 2 }, again.getContents(1, 1));
		again.close();
	}
}
