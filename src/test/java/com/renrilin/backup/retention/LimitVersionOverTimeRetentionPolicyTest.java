/*
 * Stamps a file history with one version thirty days old and three from the last two hours, all
 * against one fixed now. It then asks the limit-over-time policy, with a widened last-week
 * interval, which versions to remove and compares the removed timestamps.
 */
package com.renrilin.backup.retention;

import static org.junit.Assert.assertEquals;

import com.renrilin.backup.manifest.FileHistory;
import com.renrilin.backup.manifest.Version;
import com.renrilin.backup.manifest.VersionData;
import com.renrilin.io.path.FileId;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.Test;

public class LimitVersionOverTimeRetentionPolicyTest {

	/**
	 * One hour in milliseconds: 60 * 60 * 1000.
	 */
	private static final long HOUR = 3600000L;

	@Test
	public void aRangeKeepsNoMoreVersionsThanItsIntervalsAllowAndEachRangeCountsOnItsOwn() throws Exception {
		long now = System.currentTimeMillis();
		LimitVersionOverTimeRetentionPolicy policy = new LimitVersionOverTimeRetentionPolicy();
		policy.setLastWeekInterval(60 * 24 * 14); // the last-week range (8 days) holds one version
		// The calculator is initialised with the same now the versions are stamped against, so
		// their ages come out exact.
		policy.initCalculater(new Date(now));
		FileHistory history = new FileHistory(FileId.getFileId("/a"));
		// The ages are 30 days, 2 hours, 1 hour and 0. The last three all fall inside the
		// last-week range, and the first is older than a week.
		long[] timestamps = { now - 30 * 24 * HOUR, now - 2 * HOUR, now - HOUR, now };
		for (long t : timestamps) {
			history.addVersionData(new Version(t, t, 1, null, (byte) 0), (short) 0, -1, null, new long[] { t });
		}

		List<Long> removed = new ArrayList<Long>();
		for (VersionData v : policy.getVersionsToRemove(history)) {
			removed.add(v.getTimestamp());
		}
		// The order that getVersionsToRemove returns is not relied on; sorting makes the
		// comparison independent of it.
		Collections.sort(removed);

		// the newest of the last week stays, and so does the version of the 90-day range
		assertEquals(java.util.Arrays.asList(now - 2 * HOUR, now - HOUR), removed);
	}
}
