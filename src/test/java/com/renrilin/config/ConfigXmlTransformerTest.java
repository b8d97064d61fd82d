/*
 * Round-trips a small config through XML and checks how reading XML into an existing config
 * behaves. Written fields come back, and an explicit nil clears a value while a missing element
 * leaves it alone. Read properties (client-only, applying defaults, enforcing locks, publish mode)
 * limit which elements apply, and map entries absent from the XML are dropped. Every test writes
 * one TestConfig with toXmlString and reads that XML into a second, freshly constructed one with
 * fromXml.
 */
package com.renrilin.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.renrilin.backup.RunWindow;
import com.renrilin.backup.config.BackupConfig;
import com.renrilin.backup.config.BackupSetConfig;
import com.renrilin.config.annotation.ConfigId;
import com.renrilin.io.path.Path;
import com.renrilin.utils.Weekday;

import java.util.Date;
import java.util.EnumSet;

import org.junit.Test;

public class ConfigXmlTransformerTest {

	/**
	 * A minimal root config. Its two ConfigId-tagged fields are the elements under test, and the
	 * version is carried through getVersion/setVersion, which the round trip checks.
	 */
	public static class TestConfig extends AConfig {
		private static final long serialVersionUID = 1L;

		@ConfigId("backup")
		public BackupConfig backup = new BackupConfig();

		@ConfigId("since")
		public ConfigItem<Date> since = new ConfigItem<Date>();

		private long version;

		public TestConfig() {
			super("test");
		}

		/**
		 * The read and write hooks are empty, so the tests see only the transformer's own
		 * behaviour.
		 */
		public void fromXmlPost() {
		}

		public void fromXmlPostDefault() {
		}

		protected String getConfigId() {
			return "test";
		}

		public long getVersion() {
			return version;
		}

		public void setVersion(long version) {
			this.version = version;
		}

		public void toXmlPre() {
		}
	}

	@Test
	public void configWrittenAsXmlReadsBackIntoAFreshConfig() throws Exception {
		TestConfig c = new TestConfig();
		c.setVersion(7);
		// A date with milliseconds checks that the XML form keeps full precision.
		c.since.setValue(new Date(1234567890123L));
		c.backup.manifestPath.setValue("/data/archives");
		c.backup.blockSize.setValue(4096);
		c.backup.systemExcludes.getValue().addPattern(".*\\.tmp");
		// Adding a set beside the default one makes two sets, the size checked after reading.
		BackupSetConfig set = c.backup.backupSets.addNewBackupSet("Docs");
		set.backupPaths.pathSet.getValue().addPath(new Path("/home/u/docs/", true));
		RunWindow rw = new RunWindow();
		rw.setAlwaysRun(false);
		rw.setStartTimeOfDay("22:00");
		rw.setEndTimeOfDay("06:00");
		rw.setDays(EnumSet.of(Weekday.MONDAY));
		set.backupRunWindow.setValue(rw);
		c.backup.backupSets.addDestination(42L);

		TestConfig r = new TestConfig();
		r.fromXml(c.toXmlString());

		assertEquals(7, r.getVersion());
		assertEquals(c.since.getValue(), r.since.getValue());
		assertEquals("/data/archives", r.backup.manifestPath.getValue());
		assertEquals(Integer.valueOf(4096), r.backup.blockSize.getValue());
		// The pattern .*\.tmp matching a.tmp shows the exclude list came back as a working
		// pattern.
		assertTrue(r.backup.systemExcludes.getValue().match("a.tmp"));
		assertEquals(2, r.backup.backupSets.size());
		assertEquals(c.backup.backupSets.values(), r.backup.backupSets.values());
		assertTrue(r.backup.backupSets.isDestination(42L));
	}

	@Test
	public void explicitNilClearsAValueButAMissingElementKeepsIt() throws Exception {
		TestConfig c = new TestConfig();
		// Nulling the cache path gives it an explicit nil in the written XML.
		c.backup.cachePath.setValue(null);
		// The regex deletes the whole manifestPath element with its text, so the reader finds no
		// element for it at all.
		String xml = c.toXmlString().replaceAll("<manifestPath[^>]*>[^<]*</manifestPath>", "");

		TestConfig r = new TestConfig();
		// A value set before reading, which the XML no longer mentions, must survive.
		r.backup.manifestPath.setValue("kept");
		r.fromXml(xml);

		assertNull(r.backup.cachePath.getValue());
		assertEquals("kept", r.backup.manifestPath.getValue());
	}

	@Test
	public void propertiesVetoElements() throws Exception {
		TestConfig c = new TestConfig();
		c.backup.cachePath.setValue("otherCache");
		c.backup.manifestPath.setValue("otherArchives");
		c.backup.blockSize.setValue(1);
		c.backup.idleThrottleRate.setValue(5);
		String xml = c.toXmlString();

		TestConfig r = new TestConfig();
		// The block size is locked on the reading side, which is what setEnforceLocked(true)
		// guards.
		r.backup.blockSize.setLocked(true);
		r.fromXml(xml, new ConfigProperties().setClientOnly(true).setApplyingDefaults(true).setEnforceLocked(true));

		// ConfigClientOnly, ConfigIgnoreDefaults and a locked item keep their values
		assertEquals("cache", r.backup.cachePath.getValue());
		assertEquals("backupArchives", r.backup.manifestPath.getValue());
		// 32768 is the fresh config's block size: the locked item ignored the 1 in the XML.
		assertEquals(Integer.valueOf(32768), r.backup.blockSize.getValue());
		// The throttle rate falls under none of the vetoes, so it takes the 5 from the XML.
		assertEquals(Integer.valueOf(5), r.backup.idleThrottleRate.getValue());
	}

	@Test
	public void publishModeAppliesOnlyPublishedElementsAndLocksThem() throws Exception {
		TestConfig c = new TestConfig();
		c.backup.blockSize.setValue(1);
		c.backup.idleThrottleRate.setValue(5);
		// Only this item is marked published and locked; the block size is written unpublished.
		c.backup.idleThrottleRate.setPublish(true).setLocked(true);
		String xml = c.toXmlString();

		TestConfig r = new TestConfig();
		r.fromXml(xml, new ConfigProperties().setPublishMode(true));

		// The block size is unpublished, so publish mode skips it and the default stays.
		assertEquals(Integer.valueOf(32768), r.backup.blockSize.getValue());
		assertEquals(Integer.valueOf(5), r.backup.idleThrottleRate.getValue());
		assertTrue(r.backup.idleThrottleRate.isLocked());
	}

	@Test
	public void mapEntriesMissingFromTheXmlAreRemoved() throws Exception {
		TestConfig c = new TestConfig();
		// A fresh config holds only the default backup set.
		String xml = c.toXmlString();

		TestConfig r = new TestConfig();
		// This set is not in the XML, so reading must remove it from the map.
		r.backup.backupSets.addNewBackupSet("Extra");
		r.fromXml(xml);

		assertEquals(1, r.backup.backupSets.size());
		assertTrue(r.backup.backupSets.containsKey(BackupSetConfig.DEFAULT_ID));
	}
}
