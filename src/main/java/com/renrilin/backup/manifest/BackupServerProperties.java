/*
 * Stores a backup archive's server-side settings as string properties on top of
 * BackupArchiveProperties: source identity, allotted capacity, usage counters, maintenance flags
 * and the progress of a running compact. Setters write text built with String.valueOf or a type's
 * own text form and return this for chaining. Getters parse through utils, with a default for
 * absent keys. Identity values can be copied in from a BackupSourceIdentityProperties or read out
 * as one. For the data key, its checksum and the key type, current keys win over legacy ones.
 * Reading the first two from legacy keys migrates them, and each of the three setters removes its
 * legacy key.
 */
package com.renrilin.backup.manifest;

import com.renrilin.backup.SecureDataKey;
import com.renrilin.crashplan.android.model.SecurityKeyType;
import com.renrilin.backup.identity.BackupSourceIdentityProperties;
import com.renrilin.crypto.MD5Value;
import com.renrilin.exception.DebugException;
import com.renrilin.logging.Logger;
import com.renrilin.utils.ByteArray;
import com.renrilin.utils.LangUtils;

import java.io.File;
import java.util.Properties;

public final class BackupServerProperties extends BackupArchiveProperties {
    private static final Logger log = Logger.getLogger(BackupServerProperties.class.getName());
    private static final long serialVersionUID = -2029975622820235400L;

    /**
     * initDefaults stores this as the allotted capacity, and getAllottedCapacity falls back to the
     * same -1 literal.
     */
    public static final long DEFAULT_CAPACITY = -1;

    /**
     * Holds property names only. The nested interfaces group them, and the usage, maintenance and
     * compact names share dotted prefixes.
     */
    private interface Keys {
        String backupPathsLastModifiedSum = "backupPathsLastModifiedSum";
        String allottedCapacity = "allottedCapacity";

        interface BackupSourceIdentity {
            String username = "username";
            String email = "email";
            String orgName = "orgName";
            String orgId = "orgId";
            String parentOrgId = "parentOrgId";
            String userPassword = "userPassword";
            String guid = "guid";
            String targetGuid = "targetGuid";
            String securityKeyType = "securityKeyType";
            String secureDataKey = "secureDataKey";
            String dataKeyChecksum = "dataKeyChecksum";

            // Legacy keys; read as fallbacks and removed when the current keys are set.
            @Deprecated
            String privateDataPassword = "privateDataPassword";
            @Deprecated
            String privateKeyChecksum = "privateKeyChecksum";
            @Deprecated
            String dataKey = "dataKey";
        }

        interface BackupSourceUsage {
            String numFilesScanned = "usage.numFilesScanned";
            String numBytesScanned = "usage.numBytesScanned";
            String numRemainingFiles = "usage.numRemainingFiles";
            String numRemainingBytes = "usage.numRemainingBytes";
        }

        interface Maintenance {
            String maintenanceRequired = "maintenance.required";
            String verifyRestore = "maintenance.verifyRestore";
        }

        String replaceManifest = "replaceManifest";

        /**
         * setRunningCompactStats writes these nine keys, getRunningCompactStats reads them back,
         * and clearRunningCompactStats removes them together, so a new key must be added in all
         * three places.
         */
        interface RunningCompact {
            String lastCompactTimestamp = "running.compact.lastCompactTimestamp";
            String numBlocks = "running.compact.numBlocks";
            String numBlocksCompleted = "running.compact.numBlocksCompleted";
            String numBlocksToCompact = "running.compact.numBlocksToCompact";
            String numBlocksCompacted = "running.compact.numBlocksCompacted";
            String numBlocksFailedChecksum = "running.compact.numBlocksFailedChecksum";
            String bytesRemoved = "running.compact.bytesRemoved";
            String totalBytes = "running.compact.totalBytes";
            String currentInitialBlockNumber = "running.compact.currentInitialBlockNumber";
        }
    }

    public BackupServerProperties(Properties props) {
        super(props);
    }

    public BackupServerProperties(File propertiesFile) {
        super(propertiesFile);
    }

    /**
     * Writes explicit zeros and false for the usage counters and verifyRestore rather than
     * removing them, then delegates. Any effect super.clear has on these keys comes after these
     * writes.
     */
    @Override
    public void clear() {
        setNumFilesScanned(0);
        setNumBytesScanned(0);
        setNumRemainingFiles(0);
        setNumRemainingBytes(0);
        setVerifyRestore(false);
        super.clear();
    }

    @Override
    protected void initDefaults() {
        super.initDefaults();
        this.setBackupPathsLastModifiedSum(-1);
        this.setAllottedCapacity(DEFAULT_CAPACITY);
        this.setReplaceManifest(false);
        this.setMaintenanceRequired(false);
    }

    public final long getBackupPathsLastModifiedSum() {
        // Returns -1 when the key is absent, the same value initDefaults stores.
        return utils.getOptionalLong(Keys.backupPathsLastModifiedSum, -1);
    }

    /**
     * Returns the BackupArchiveProperties type rather than this class, so calls chained after it
     * see only superclass methods.
     */
    public final BackupArchiveProperties setBackupPathsLastModifiedSum(long value) {
        setProperty(Keys.backupPathsLastModifiedSum, String.valueOf(value));
        return this;
    }

    /**
     * -1 by default.
     */
    public final long getAllottedCapacity() {
        return utils.getOptionalLong(Keys.allottedCapacity, -1);
    }

    /**
     * -1 by default.
     */
    public final BackupServerProperties setAllottedCapacity(long allottedCapacity) {
        setProperty(Keys.allottedCapacity, String.valueOf(allottedCapacity));
        return this;
    }

    public final String getUsername() {
        return getProperty(Keys.BackupSourceIdentity.username);
    }

    public final BackupServerProperties setUsername(String username) {
        // Unlike setEmail, which removes its key on null, username goes through
        // setNotNullProperty, as do orgName and userPassword.
        setNotNullProperty(Keys.BackupSourceIdentity.username, username);
        return this;
    }

    public final String getEmail() {
        return getProperty(Keys.BackupSourceIdentity.email);
    }

    public final BackupServerProperties setEmail(String email) {
        // A null email removes the key instead of storing text.
        if (email != null) {
            setProperty(Keys.BackupSourceIdentity.email, email);
        } else {
            remove(Keys.BackupSourceIdentity.email);
        }
        return this;
    }

    public final String getOrgName() {
        return getProperty(Keys.BackupSourceIdentity.orgName);
    }

    public final BackupServerProperties setOrgName(String orgName) {
        setNotNullProperty(Keys.BackupSourceIdentity.orgName, orgName);
        return this;
    }

    public final int getOrgId() {
        // An absent key reads as 0. The same default applies to parentOrgId, guid and targetGuid
        // below.
        return utils.getOptionalInt(Keys.BackupSourceIdentity.orgId, 0);
    }

    public final BackupServerProperties setOrgId(int orgId) {
        setProperty(Keys.BackupSourceIdentity.orgId, String.valueOf(orgId));
        return this;
    }

    public final int getParentOrgId() {
        return utils.getOptionalInt(Keys.BackupSourceIdentity.parentOrgId, 0);
    }

    public final BackupServerProperties setParentOrgId(int parentOrgId) {
        setProperty(Keys.BackupSourceIdentity.parentOrgId, String.valueOf(parentOrgId));
        return this;
    }

    public final String getUserPassword() {
        return getProperty(Keys.BackupSourceIdentity.userPassword);
    }

    public final BackupServerProperties setUserPassword(String userPassword) {
        setNotNullProperty(Keys.BackupSourceIdentity.userPassword, userPassword);
        return this;
    }

    public final long getGuid() {
        return utils.getOptionalLong(Keys.BackupSourceIdentity.guid, 0);
    }

    public final BackupServerProperties setGuid(long guid) {
        setProperty(Keys.BackupSourceIdentity.guid, String.valueOf(guid));
        return this;
    }

    public final long getTargetGuid() {
        return utils.getOptionalLong(Keys.BackupSourceIdentity.targetGuid, 0);
    }

    public final BackupServerProperties setTargetGuid(long targetGuid) {
        setProperty(Keys.BackupSourceIdentity.targetGuid, String.valueOf(targetGuid));
        return this;
    }

    /**
     * Resolves the key type in three steps. A stored name is parsed with valueOf, and a name
     * matching no constant is logged at warn level and replaced by AccountPassword. With no stored
     * name, the legacy privateDataPassword flag maps true to PrivatePassword and false to
     * AccountPassword. When that flag is also absent, the result is null. Unlike the checksum and
     * data-key getters, this fallback never writes the current key.
     */
    public final SecurityKeyType getSecurityKeyType() {
        SecurityKeyType type;
        String val = getProperty(Keys.BackupSourceIdentity.securityKeyType);
        if (LangUtils.hasValue(val)) {
            try {
                type = SecurityKeyType.valueOf(val);
            } catch (Exception e) {
                // The DebugException only carries the message and cause into the warning log; it
                // is never thrown.
                DebugException d = new DebugException("Invalid SecurityKeyType! value=" + val
                        + ", Using default of " + SecurityKeyType.AccountPassword + ", " + e, e);
                log.warn(d.getMessage(), d);
                type = SecurityKeyType.AccountPassword;
            }
        } else {
            // No key type stored; derive it from the legacy privateDataPassword flag, if present.
            Boolean legacy = utils.getOptionalBoolean(Keys.BackupSourceIdentity.privateDataPassword);
            type = legacy != null ? legacy ? SecurityKeyType.PrivatePassword : SecurityKeyType.AccountPassword : null;
        }
        return type;
    }

    /**
     * Stores the enum name that getSecurityKeyType parses back with valueOf. The legacy flag is
     * removed in both branches, so after a null argument the getter returns null rather than a
     * value derived from that flag.
     */
    public final BackupServerProperties setSecurityKeyType(SecurityKeyType securityKeyType) {
        if (securityKeyType != null) {
            setProperty(Keys.BackupSourceIdentity.securityKeyType, securityKeyType.name());
        } else {
            remove(Keys.BackupSourceIdentity.securityKeyType);
        }
        remove(Keys.BackupSourceIdentity.privateDataPassword);
        return this;
    }

    /**
     * The checksum is stored as hex text and parsed back with ByteArray.fromHex. When only the
     * legacy key holds a value, this getter calls setDataKeyChecksum, which writes the current key
     * and removes the legacy one, so reading can change the stored properties.
     */
    public final MD5Value getDataKeyChecksum() {
        MD5Value value;
        String val = getProperty(Keys.BackupSourceIdentity.dataKeyChecksum);
        if (LangUtils.hasValue(val)) {
            value = new MD5Value(ByteArray.fromHex(val));
        } else {
            // Fall back to the legacy checksum property and migrate it to the current key.
            val = getProperty(Keys.BackupSourceIdentity.privateKeyChecksum);
            if (LangUtils.hasValue(val)) {
                value = new MD5Value(ByteArray.fromHex(val));
                setDataKeyChecksum(value);
            } else {
                value = null;
            }
        }
        return value;
    }

    public final BackupServerProperties setDataKeyChecksum(MD5Value checksum) {
        if (checksum != null) {
            String val = checksum.asHex();
            setProperty(Keys.BackupSourceIdentity.dataKeyChecksum, val);
        } else {
            remove(Keys.BackupSourceIdentity.dataKeyChecksum);
        }
        // Runs in both branches, so after this call only the current key can hold a checksum.
        remove(Keys.BackupSourceIdentity.privateKeyChecksum);
        return this;
    }

    /**
     * Same lookup and migration as getDataKeyChecksum, using SecureDataKey.fromProperty on the
     * stored text. A value found only under the legacy key is rewritten under secureDataKey by
     * setSecureDataKey.
     */
    public final SecureDataKey getSecureDataKey() {
        SecureDataKey key;
        String keyString = getProperty(Keys.BackupSourceIdentity.secureDataKey);
        if (LangUtils.hasValue(keyString)) {
            key = SecureDataKey.fromProperty(keyString);
        } else {
            // Fall back to the legacy data key property and migrate it to the current key.
            keyString = getProperty(Keys.BackupSourceIdentity.dataKey);
            if (LangUtils.hasValue(keyString)) {
                key = SecureDataKey.fromProperty(keyString);
                setSecureDataKey(key);
            } else {
                key = null;
            }
        }
        return key;
    }

    public final BackupServerProperties setSecureDataKey(SecureDataKey secureDataKey) {
        if (secureDataKey != null) {
            // toProperty produces the text that fromProperty reads back. The legacy dataKey entry
            // is removed whether or not a key is given.
            setProperty(Keys.BackupSourceIdentity.secureDataKey, secureDataKey.toProperty());
        } else {
            remove(Keys.BackupSourceIdentity.secureDataKey);
        }
        remove(Keys.BackupSourceIdentity.dataKey);
        return this;
    }

    public final boolean isReplaceManifest() {
        // An absent key reads as false. The same default applies to maintenanceRequired and
        // verifyRestore.
        return utils.getOptionalBoolean(Keys.replaceManifest, false);
    }

    public final BackupServerProperties setReplaceManifest(boolean value) {
        // Each call logs at info level with the archive path from getPath, even when the value
        // does not change.
        log.info("Setting REPLACE MANIFEST INDICATOR to " + value + ", " + getPath());
        setProperty(Keys.replaceManifest, String.valueOf(value));
        return this;
    }

    public final boolean isMaintenanceRequired() {
        return utils.getOptionalBoolean(Keys.Maintenance.maintenanceRequired, false);
    }

    public final BackupServerProperties setMaintenanceRequired(boolean value) {
        log.info("Setting MAINT REQUIRED to " + value + ", " + getPath());
        setProperty(Keys.Maintenance.maintenanceRequired, String.valueOf(value));
        return this;
    }

    public final boolean isVerifyRestore() {
        return utils.getOptionalBoolean(Keys.Maintenance.verifyRestore, false);
    }

    public final BackupServerProperties setVerifyRestore(boolean value) {
        setProperty(Keys.Maintenance.verifyRestore, String.valueOf(value));
        return this;
    }

    /**
     * Copies all eleven identity fields through the individual setters. Null handling therefore
     * follows each setter, and the three key-related setters also remove their legacy keys.
     */
    public final BackupServerProperties setFromBackupSourceIdentityProperties(BackupSourceIdentityProperties sp) {
        this.setUsername(sp.getUsername());
        this.setEmail(sp.getEmail());
        this.setOrgName(sp.getOrgName());
        this.setOrgId(sp.getOrgId());
        this.setParentOrgId(sp.getParentOrgId());
        this.setUserPassword(sp.getUserPassword());
        this.setGuid(sp.getSourceGuid());
        this.setTargetGuid(sp.getTargetGuid());
        this.setSecurityKeyType(sp.getSecurityKeyType());
        this.setDataKeyChecksum(sp.getDataKeyChecksum());
        this.setSecureDataKey(sp.getSecureDataKey());
        return this;
    }

    /**
     * Builds the identity from the getters. Missing ids come back as 0, the key type may be null,
     * and reading a checksum or data key stored only under a legacy key migrates it as a side
     * effect.
     */
    public final BackupSourceIdentityProperties getBackupSourceIdentityProperties() {
        return new BackupSourceIdentityProperties(getUsername(), getEmail(), getOrgName(),
                                         getOrgId(), getParentOrgId(), getUserPassword(),
                                         getGuid(), getTargetGuid(), getSecurityKeyType(),
                                         getDataKeyChecksum(), getSecureDataKey());
    }

    public final int getNumFilesScanned() {
        // Usage counters default to 0 when absent, which matches the zeros that clear writes
        // explicitly.
        return utils.getOptionalInt(Keys.BackupSourceUsage.numFilesScanned, 0);
    }

    public final BackupServerProperties setNumFilesScanned(int val) {
        this.setProperty(Keys.BackupSourceUsage.numFilesScanned, String.valueOf(val));
        return this;
    }

    public final long getNumBytesScanned() {
        return utils.getOptionalLong(Keys.BackupSourceUsage.numBytesScanned, 0);
    }

    public final BackupServerProperties setNumBytesScanned(long val) {
        this.setProperty(Keys.BackupSourceUsage.numBytesScanned, String.valueOf(val));
        return this;
    }

    public final int getNumRemainingFiles() {
        return utils.getOptionalInt(Keys.BackupSourceUsage.numRemainingFiles, 0);
    }

    public final BackupServerProperties setNumRemainingFiles(int val) {
        this.setProperty(Keys.BackupSourceUsage.numRemainingFiles, String.valueOf(val));
        return this;
    }

    public final long getNumRemainingBytes() {
        return utils.getOptionalLong(Keys.BackupSourceUsage.numRemainingBytes, 0);
    }

    public final BackupServerProperties setNumRemainingBytes(long val) {
        this.setProperty(Keys.BackupSourceUsage.numRemainingBytes, String.valueOf(val));
        return this;
    }



    /**
     * Removes the compact keys rather than zeroing them. A later getRunningCompactStats therefore
     * sees its defaults: 0 for the counts, 0 as the timestamp default, and Long.MAX_VALUE for the
     * current initial block number.
     */
    public final BackupArchiveProperties clearRunningCompactStats() {
        this.remove(Keys.RunningCompact.lastCompactTimestamp);
        this.remove(Keys.RunningCompact.numBlocks);
        this.remove(Keys.RunningCompact.numBlocksCompleted);
        this.remove(Keys.RunningCompact.numBlocksToCompact);
        this.remove(Keys.RunningCompact.numBlocksCompacted);
        this.remove(Keys.RunningCompact.numBlocksFailedChecksum);
        this.remove(Keys.RunningCompact.bytesRemoved);
        this.remove(Keys.RunningCompact.totalBytes);
        this.remove(Keys.RunningCompact.currentInitialBlockNumber);
        return this;
    }

    public final BackupArchiveProperties setRunningCompactStats(CompactStats rcs) {
        // The timestamp is written with setDateFromTime and must be read with getTimeFromDate, not
        // getOptionalLong. The other eight values are plain String.valueOf text.
        utils.setDateFromTime(Keys.RunningCompact.lastCompactTimestamp, rcs.getLastCompactTimestamp());
        this.setProperty(Keys.RunningCompact.numBlocks, String.valueOf(rcs.getNumBlocks()));
        this.setProperty(Keys.RunningCompact.numBlocksCompleted, String.valueOf(rcs.getNumBlocksCompleted()));
        this.setProperty(Keys.RunningCompact.numBlocksToCompact, String.valueOf(rcs.getNumBlocksToCompact()));
        this.setProperty(Keys.RunningCompact.numBlocksCompacted, String.valueOf(rcs.getNumBlocksCompacted()));
        this.setProperty(Keys.RunningCompact.numBlocksFailedChecksum, String.valueOf(rcs.getNumBlocksFailedChecksum()));
        this.setProperty(Keys.RunningCompact.bytesRemoved, String.valueOf(rcs.getBytesRemoved()));
        this.setProperty(Keys.RunningCompact.totalBytes, String.valueOf(rcs.getTotalBytes()));
        this.setProperty(Keys.RunningCompact.currentInitialBlockNumber, String.valueOf(rcs.getCurrentInitialBlockNumber()));
        return this;
    }

    /**
     * Each value is read independently with its own default, so a partly written set of keys
     * yields a mix of stored values and defaults.
     */
    public final CompactStats getRunningCompactStats() {
        long lastCompactTs = utils.getTimeFromDate(Keys.RunningCompact.lastCompactTimestamp, 0);
        long numBlocks = utils.getOptionalLong(Keys.RunningCompact.numBlocks, 0);
        long numBlocksCompleted = utils.getOptionalLong(Keys.RunningCompact.numBlocksCompleted, 0);
        long numBlocksToCompact = utils.getOptionalLong(Keys.RunningCompact.numBlocksToCompact, 0);
        long numBlocksCompacted = utils.getOptionalLong(Keys.RunningCompact.numBlocksCompacted, 0);
        long numBlocksFailedChecksum = utils.getOptionalLong(Keys.RunningCompact.numBlocksFailedChecksum, 0);
        long bytesRemoved = utils.getOptionalLong(Keys.RunningCompact.bytesRemoved, 0);
        long totalBytes = utils.getOptionalLong(Keys.RunningCompact.totalBytes, 0);
        // Long.MAX_VALUE, not 0, is the value returned when the current initial block number is
        // absent.
        long currentInitialBlockNumber = utils.getOptionalLong(Keys.RunningCompact.currentInitialBlockNumber, Long.MAX_VALUE);

        return new CompactStats(lastCompactTs, numBlocks, numBlocksCompleted, numBlocksToCompact,
            numBlocksCompacted, numBlocksFailedChecksum, bytesRemoved, totalBytes, currentInitialBlockNumber);
    }
}
