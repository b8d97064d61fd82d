/*
 * Checks how licences grant permissions. A plain License grants only the permissions it was built
 * with. A CPLicense refuses once its expiry date has passed, unless a continue date still lies
 * ahead, and then falls back on a base licence. CPRule classifies a licence into a state from its
 * type and expiry. All permissions used come from Backup, which is handed to PermissionUtils once
 * before any test.
 */
package com.renrilin.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ixlatra.common.license.CPLicense;
import com.ixlatra.common.util.CPRule;
import com.ixlatra.common.util.CPRule.CPCLicenseState;
import com.renrilin.backup.C42PermissionBackup.Backup;
import com.renrilin.perm.PermissionUtils;
import com.renrilin.protos.UtilsMessages;

public class LicenseTest {

	/**
	 * One hour in milliseconds; dates are set this far before or after now, so the outcome does
	 * not hang on the exact moment the test runs.
	 */
	private static final long HOUR = 60 * 60 * 1000L;

	@BeforeClass
	public static void registerPermissions() {
		PermissionUtils.init(Backup.class);
	}

	@Test
	public void aMissingPermissionRefuses() {
		License lic = new License(Backup.BACKUP);
		assertTrue(lic.isAuthorized(Backup.BACKUP));
		assertFalse(lic.isAuthorized(Backup.RESTORE));
		assertFalse(lic.isAuthorized(Backup.HIGH_ENCRYPTION));
	}

	/** Past its expiry (and continuation) a licence refuses, and its base licence takes over. */
	@Test
	public void anExpiredLicenceRefusesAndItsBaseTakesOver() {
		long now = System.currentTimeMillis();
		CPLicense lic = new CPLicense(Backup.BACKUP, Backup.REALTIME);
		lic.setExpireDate(now - HOUR);
		assertFalse(lic.isAuthorized(Backup.BACKUP));

		lic.setBaseLicense(new License(Backup.BACKUP));
		assertTrue(lic.isAuthorized(Backup.BACKUP));
		// The base licence grants BACKUP only, so REALTIME stays refused while the licence itself
		// is expired.
		assertFalse(lic.isAuthorized(Backup.REALTIME));

		lic.setContinueDate(now + HOUR);
		// A continue date still ahead makes the expired licence grant its own permissions again.
		assertTrue(lic.isAuthorized(Backup.REALTIME));
	}

	/** A licence as the server sends it: the dates and base licence come from the message. */
	@Test
	public void anExpiredLicenceFromItsMessageKeepsOnlyTheBase() throws Exception {
		UtilsMessages.License msg = UtilsMessages.License.newBuilder().setLicenseType(UtilsMessages.LicenseType.CP_LICENSE)
				.setReferenceId("PRO").addPermissions(Backup.BACKUP.getValue()).addPermissions(Backup.RESTORE.getValue())
				.setExpireDate(System.currentTimeMillis() - HOUR)
				.addChildLicenses(UtilsMessages.License.newBuilder().setLicenseType(UtilsMessages.LicenseType.LICENSE)
						.addPermissions(Backup.RESTORE.getValue()))
				.build();
		CPLicense lic = new CPLicense();
		lic.fromProtobuf(msg);
		assertFalse(lic.isAuthorized(Backup.BACKUP));
		// RESTORE is granted by the child licence in the message, which becomes the base; BACKUP
		// was granted only by the expired parent.
		assertTrue(lic.isAuthorized(Backup.RESTORE));
		assertEquals(CPCLicenseState.EXPIRED_SUBSCRIPTION, CPRule.getCPCLicenseState(lic));
	}

	@Test
	public void licenceStateFollowsTypeAndExpiry() {
		CPLicense lic = new CPLicense();
		lic.setType(CPLicense.Type.TRIAL);
		lic.setExpireDate(System.currentTimeMillis() + HOUR);
		// The same licence object serves all three checks; only its type and expiry date change
		// between them.
		assertEquals(CPCLicenseState.ACTIVE_FREE_TRIAL, CPRule.getCPCLicenseState(lic));
		lic.setExpireDate(System.currentTimeMillis() - HOUR);
		assertEquals(CPCLicenseState.EXPIRED_FREE_TRIAL, CPRule.getCPCLicenseState(lic));
		lic.setType(CPLicense.Type.PRO);
		lic.setExpireDate(System.currentTimeMillis() + HOUR);
		assertEquals(CPCLicenseState.ACTIVE_SUBSCRIPTION, CPRule.getCPCLicenseState(lic));
	}
}
