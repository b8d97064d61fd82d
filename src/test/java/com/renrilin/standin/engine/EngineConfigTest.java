/*
 * Loads the shipped engine configuration and changes many fields of the default backup set and of
 * the backup settings. It then writes the whole configuration to an XML string, reads it into a
 * fresh EngineConfig, and expects every backup set to come back equal.
 */
package com.renrilin.standin.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.renrilin.backup.Compression;
import com.renrilin.backup.DataDeDuplication;
import com.renrilin.backup.config.BackupSetConfig;
import com.renrilin.io.path.Path;

import org.junit.Test;

public class EngineConfigTest {

	@Test
	public void shippedConfigReadsIntoTheHostRootAndABackupSetRoundTrips() throws Exception {
		EngineConfig c = EngineConfig.load();
		BackupSetConfig set = c.backup.backupSets.get(BackupSetConfig.DEFAULT_ID);
		// what engine.xml names arrives, what it leaves out keeps BackupConfig's default
		assertFalse(set.watchFiles.getValue());
		assertTrue(set.backupRunWindow.getValue().isAlwaysRun());
		assertEquals("backupArchives", c.backup.manifestPath.getValue());

		set.backupPaths.pathSet.getValue().addPath(new Path("/home/u/docs/", true));
		set.backupPaths.userExcludes.getValue().addPattern(".*\\.bak");
		set.compression.set(Compression.OFF);
		set.dataDeDuplication.set(DataDeDuplication.MINIMAL);
		set.scanInterval.setValue(3600000L);
		set.retentionPolicy.versionLastWeekInterval.setValue(60);
		set.retentionPolicy.keepDeleted.setValue(false);
		c.backup.backupSets.addDestination(42L);
		c.backup.maintenanceInterval.setValue(1000L);

		// A fresh instance rather than load(), so values that come only from engine.xml must also
		// be carried by the XML for the sets to compare equal.
		EngineConfig r = new EngineConfig();
		r.fromXml(c.toXmlString());

		assertEquals(c.backup.backupSets.values(), r.backup.backupSets.values());
		BackupSetConfig read = r.backup.backupSets.get(BackupSetConfig.DEFAULT_ID);
		// The pattern added as .*\.bak is kept as a regular expression, so a path ending in .bak
		// still matches after the round trip.
		assertTrue(read.backupPaths.userExcludes.getValue().match("/home/u/docs/a.bak"));
		assertEquals(60, read.retentionPolicy.getVersionRetentionPolicy().getLastWeekInterval());
		assertTrue(read.isDestination(42L));
		assertEquals(Long.valueOf(1000L), r.backup.maintenanceInterval.getValue());
	}
}
