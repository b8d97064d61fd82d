/*
 * Runs CPVersion.main with a path in a temporary folder, loads the properties file it writes, and
 * checks that the version number, product version name and yyyyMMdd date match what CPVersion's
 * own getters return.
 */
package com.ixlatra.common;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CPVersionTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void mainWritesTheVersionProperties() throws Exception {
		File file = new File(tmp.getRoot(), "version.properties");
		CPVersion.main(new String[] { file.getPath() });

		Properties props = new Properties();
		InputStream in = new FileInputStream(file);
		try {
			props.load(in);
		} finally {
			in.close();
		}
		// Properties holds only strings, so the numeric version is compared in its String.valueOf
		// form.
		assertEquals(String.valueOf(CPVersion.getVersion()), props.getProperty("cp_version"));
		assertEquals(CPVersion.getProductVersion(), props.getProperty("cp_version_name"));
		assertEquals(CPVersion.getVersionAsString(CPVersion.getVersion(), "yyyyMMdd"), props.getProperty("cp_version_date"));
		// A fixed timestamp checks the date formatting apart from whatever the current version is.
		assertEquals("20120327", CPVersion.getVersionAsString(1332824401321L, "yyyyMMdd"));
	}
}
