/*
 * Builds the BackupCiphers used for a backup from keys held in the app's SecurityKeystore.
 * getCiphersAutomagic reads the current user's security key type and hands off to one of three
 * builders: the stored data key, a data key unlocked with the stored private password, or a custom
 * key looked up by device guid.
 */
package com.renrilin.crashplan.android.service.archive;

import android.content.Context;

import com.renrilin.backup.BackupCiphers;
import com.renrilin.backup.DataKey;
import com.renrilin.crashplan.android.data.CrashPlanApplication;
import com.renrilin.crashplan.android.data.SecurityKeystore;
import com.renrilin.crashplan.android.model.SecurityKeyType;
import com.renrilin.crashplan.android.util.Utils;
import com.renrilin.crypto.CryptoException;

public class CipherFactory {

    public static BackupCiphers getCiphersAutomagic(Context ctx, long deviceGuid) throws CryptoException {
        CrashPlanApplication cpa = Utils.getCpa(ctx);
        SecurityKeystore keyStore = cpa.getKeystore();
        SecurityKeyType keyType = cpa.getCurrentUser().getSecurityKeyType();
        // Stays null, and is returned as null, when the key type matches none of the three
        // branches.
        BackupCiphers ciphers = null;

        if (keyType == SecurityKeyType.AccountPassword) {
            ciphers = getCiphers(keyStore);
        } else if (keyType == SecurityKeyType.PrivatePassword) {
            ciphers = getCiphersForPrivatePassword(keyStore);
        } else if (keyType == SecurityKeyType.CustomKey) {
            // Only this branch uses deviceGuid; the other two ignore it.
            ciphers = getCiphersForPrivateKey(keyStore, deviceGuid);
        }

        return ciphers;
    }

    public static BackupCiphers getCiphers(SecurityKeystore keyStore) {
        return new BackupCiphers(keyStore.getDatakey());
    }

    public static BackupCiphers getCiphersForPrivatePassword(SecurityKeystore keyStore) throws CryptoException {
        String password = keyStore.getPrivatePassword();
        DataKey key = keyStore.getSecureDataKey().getDataKey(password, false);
        // A null key ends in a CryptoException rather than a null return, so this path never
        // yields null ciphers.
        if (key != null) {
            return new BackupCiphers(key);
        }

        throw new CryptoException("Invalid password");
    }

    public static BackupCiphers getCiphersForPrivateKey(SecurityKeystore keyStore, long deviceGuid) {
        return new BackupCiphers(keyStore.getCustomKey(deviceGuid));
    }
}
