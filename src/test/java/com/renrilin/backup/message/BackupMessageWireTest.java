/*
 * Each test builds a message, encodes it, decodes it into a separately constructed instance and
 * compares the fields. One pass goes through toBytes/fromBytes and one through
 * toProtobuf/fromProtobuf.
 */
package com.renrilin.backup.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.renrilin.backup.BackupNotReadyCode;
import com.renrilin.backup.message.manifest.ValidateManifestMessage;
import com.renrilin.crypto.MD5Value;

import org.junit.Test;

/**
 * Messages crossing a TCP session go through toBytes/fromBytes, or protobuf where the session
 * upgrades them; what the server acts on must come back unchanged.
 */
public class BackupMessageWireTest {

	@Test
	public void validateManifestRequestSurvivesTheWireWithAMissingChecksum() {
		MD5Value tx = MD5Value.newMD5Value(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16 });
		ValidateManifestMessage read = new ValidateManifestMessage();
		// Passing null for the properties checksum checks that its absence is carried in the byte
		// form and read back as null.
		read.fromBytes(new ValidateManifestMessage(tx, 42L, null, 7L, true).toBytes());

		assertEquals(tx, read.getTxChecksum());
		assertEquals(42L, read.getLastBlockNum());
		assertNull(read.getPropertiesChecksum());
		assertEquals(7L, read.getPathsLastModifiedSum());
		assertTrue(read.isSelectedForBackup());
	}

	@Test
	public void readinessCodeSurvivesBothForms() throws Exception {
		BackupNotReadyMessage notReady = new BackupNotReadyMessage();
		// This is the protobuf path: the code given at construction must come back from
		// fromProtobuf.
		notReady.fromProtobuf(new BackupNotReadyMessage(BackupNotReadyCode.MANIFEST_MOVED).toProtobuf());
		assertEquals(BackupNotReadyCode.MANIFEST_MOVED, notReady.getNotReadyCode());

		// The reader starts out holding BUSY, so reading back null shows that fromBytes overwrites
		// the field rather than leaving it as it was.
		BackupReadyMessage ready = new BackupReadyMessage(BackupNotReadyCode.BUSY);
		ready.fromBytes(new BackupReadyMessage(null).toBytes());
		assertNull(ready.getNotReadyCode());
	}
}
