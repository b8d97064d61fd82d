/*
 * Writes a little over 200 KiB of patterned bytes and checks that FileUtility.generateFileChecksum
 * returns their MD5 with its second argument both true and false, so both reading modes must
 * agree.
 */
package com.renrilin.io;

import static org.junit.Assert.assertEquals;

import com.renrilin.crypto.MD5Value;

import java.io.File;
import java.security.MessageDigest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileChecksumTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void readBufferAndByteBufferChecksumsAreTheFileMd5() throws Exception {
		// larger than one 64 KiB window of the read buffer, with a part window at the end
		byte[] content = new byte[200 * 1024 + 123];
		for (int i = 0; i < content.length; i++) {
			// The i / 1000 term shifts the pattern every thousand bytes, so repeated windows do
			// not hold identical content.
			content[i] = (byte) (i * 31 + i / 1000);
		}
		File f = tmp.newFile("content.bin");
		FileUtility.writeBytes(f.getPath(), content);
		MD5Value expected = new MD5Value(MessageDigest.getInstance("MD5").digest(content));

		assertEquals(expected, FileUtility.generateFileChecksum(f, true, false));
		assertEquals(expected, FileUtility.generateFileChecksum(f, false, false));
	}
}
