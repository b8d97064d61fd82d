/*
 * Attaches a resource fork to a file's AppleDouble companion, then adds a 32-byte Finder info
 * entry. The written file must hold the Finder info followed by the unchanged fork bytes.
 */
package com.renrilin.os.mac.appledouble;

import static org.junit.Assert.assertArrayEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AppleDoubleTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void finderInfoAddedAfterTheResourceForkKeepsTheFork() throws Exception {
		File dataFile = tmp.newFile("doc");
		File fork = tmp.newFile("doc.rsrc");
		byte[] forkBytes = "resource fork bytes".getBytes("UTF-8");
		Files.write(fork.toPath(), forkBytes);
		// The fork is added first, so the later Finder info entry has to be placed without
		// overwriting it.
		AppleDouble.addResouceData(dataFile, fork);

		byte[] finderInfo = new byte[32];
		Arrays.fill(finderInfo, (byte) 7);
		File dotFile = AppleDouble.addEntry(dataFile, AppleDouble.EntryId.FINDER_INFO, finderInfo);

		byte[] written = Files.readAllBytes(dotFile.toPath());
		// header 26, two entry headers of 12, finder info, then the fork
		assertArrayEquals(finderInfo, Arrays.copyOfRange(written, 50, 82));
		assertArrayEquals(forkBytes, Arrays.copyOfRange(written, 82, written.length));
	}
}
