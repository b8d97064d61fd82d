/*
 * Checks two Utils rules directly, with no app running: which extensions isWhiteListed accepts,
 * and how buildUniquePath picks a free name in a folder where earlier copies exist.
 */
package com.renrilin.crashplan.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.renrilin.crashplan.android.util.Utils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;

/** The rules under the downloaded-file actions: what the in-app viewer takes, names of saved copies. */
@RunWith(RobolectricTestRunner.class)
public class FileRulesTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void viewerTakesOnlyWhiteListedExtensions() {
		// JPG passes in capitals, while jpeg is refused though it is the same kind of image; both
		// null and empty input are refused.
		for (String taken : new String[] {"html", "txt", "gif", "JPG", "png", "m4v", "mp4", "3gp", "3g2"}) {
			assertTrue(taken, Utils.isWhiteListed(taken));
		}
		for (String refused : new String[] {"jpeg", "pdf", "mp3", "", null}) {
			assertFalse(refused, Utils.isWhiteListed(refused));
		}
	}

	@Test
	public void savedCopiesGetTheNextFreeNumberBeforeTheExtension() throws IOException {
		String dir = tmp.getRoot().getPath();
		// These files exist beforehand, so each name below either collides with them or is free.
		for (String name : new String[] {"notes.txt", "notes (1).txt", "README", ".profile"}) {
			new File(dir, name).createNewFile();
		}
		assertEquals(new File(dir, "other.txt").getPath(), Utils.buildUniquePath(dir, "other.txt"));
		// notes.txt and notes (1).txt both exist, so the number climbs to 2, placed before the
		// extension.
		assertEquals(new File(dir, "notes (2).txt").getPath(), Utils.buildUniquePath(dir, "notes.txt"));
		assertEquals(new File(dir, "README (1)").getPath(), Utils.buildUniquePath(dir, "README"));
		// A name starting with a dot gets its number appended with no space, unlike README, which
		// gets " (1)".
		assertEquals(new File(dir, ".profile(1)").getPath(), Utils.buildUniquePath(dir, ".profile"));
	}
}
