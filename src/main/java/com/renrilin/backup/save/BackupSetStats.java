/*
 * Holds usage statistics for one backup set of a source>target pair, keyed by a backup set id that
 * is fixed at construction. An instance is built from the ids, from a ByteBuffer, or from a
 * comma-separated token string. The buffer form reads the base fields first and the set id last,
 * matching the write order of toBytes. The token form reads fourteen fields in exactly the order
 * toTokens writes them, so each pair must change together.
 */
package com.renrilin.backup.save;

import com.renrilin.lang.Bool;

import java.nio.ByteBuffer;

public class BackupSetStats extends ABackupUsageStats {

    private static final long serialVersionUID = 3162183034146050169L;

    static final int SET_DATA_LEN = 98;
    private static final String FIELD_DELIM = ",";

    private final Long backupSetId;

    public BackupSetStats(long sourceGuid, long targetGuid, Long backupSetId) {
        super(sourceGuid, targetGuid);
        // The assert runs only when assertions are enabled; toBytes and toTokens unbox the id with
        // longValue(), so a null id must not reach this point.
        assert backupSetId != null;
        this.backupSetId = backupSetId;
    }

    public BackupSetStats(ByteBuffer buffer) {
        super(buffer);
        // Read after super(buffer) has taken the base fields, the same position at which toBytes
        // writes it.
        this.backupSetId = buffer.getLong();
    }

    public BackupSetStats(long sourceGuid, long targetGuid, String toks) {
        super(sourceGuid, targetGuid);

        // The data we have is all Strings, and needs to be converted back to primitives!
        // The order in which these fields are read must track toTokens (below).

        int index = 0;
        // Only the whole string is trimmed. Fewer than fourteen fields makes readNext throw
        // ArrayIndexOutOfBoundsException, and an empty field, such as the middle of "5,,7",
        // reaches parseInt or parseLong and throws NumberFormatException.
        String[] values = toks.trim().split(FIELD_DELIM);

        this.backupSetId = readNextLong(values, index++);

        this.setNextBackupTimestamp(readNextLong(values, index++));
        this.setLastBackupTimestamp(readNextLong(values, index++));
        this.setLastCompletedBackupTimestamp(readNextLong(values, index++));

        this.setScanning(readNextBool(values, index++));
        this.setNumFilesScanned(readNextInt(values, index++));
        this.setNumBytesScanned(readNextLong(values, index++));
        this.setNumRemainingFilesToBackup(readNextInt(values, index++));
        this.setNumRemainingSourceBytes(readNextLong(values, index++));
        this.setNumRetries(readNextInt(values, index++));
        this.setFileCheck(readNextBool(values, index++));
        this.setNumScheduledFiles(readNextInt(values, index++));
        this.setNumScheduledBytes(readNextLong(values, index++));
        this.setNextScheduledTime(readNextLong(values, index++));
    }

    public Long getBackupSetId() {
        return backupSetId;
    }

    protected void toBytes(ByteBuffer buffer) {
        super.toBytes(buffer);
        buffer.putLong(this.backupSetId.longValue());
    }

    /**
     * Booleans are written through Bool.toChar and read back with Bool.fromChar; the last field
     * has no trailing delimiter.
     */
    public String toTokens() {
        StringBuilder sb = new StringBuilder();
        sb.append(getBackupSetId().longValue()).append(FIELD_DELIM);
        sb.append(getNextBackupTimestamp()).append(FIELD_DELIM);
        sb.append(getLastBackupTimestamp()).append(FIELD_DELIM);
        sb.append(getLastCompletedBackupTimestamp()).append(FIELD_DELIM);

        sb.append(Bool.toChar(isScanning())).append(FIELD_DELIM);
        sb.append(getNumFilesScanned()).append(FIELD_DELIM);
        sb.append(getNumBytesScanned()).append(FIELD_DELIM);
        sb.append(getNumRemainingFilesToBackup()).append(FIELD_DELIM);
        sb.append(getNumRemainingSourceBytes()).append(FIELD_DELIM);
        sb.append(getNumRetries()).append(FIELD_DELIM);
        sb.append(Bool.toChar(isFileCheck())).append(FIELD_DELIM);
        sb.append(getNumScheduledFiles()).append(FIELD_DELIM);
        sb.append(getNumScheduledBytes()).append(FIELD_DELIM);
        sb.append(getNextScheduledTime());

        return sb.toString();
    }

    private static boolean readNextBool(String[] values, int next) {
        String v = readNext(values, next);
        return (v != null) ? Bool.fromChar(v) : false;
    }

    private static int readNextInt(String[] values, int next) {
        String v = readNext(values, next);
        return (v != null) ? Integer.parseInt(v) : 0;
    }

    private static long readNextLong(String[] values, int next) {
        String v = readNext(values, next);
        return (v != null) ? Long.parseLong(v) : 0;
    }

    private static String readNext(String[] values, int next) {
        // Each token is trimmed, so spaces around commas are tolerated, e.g. "7, 8" still parses
        // as 7 and 8.
        String v = values[next];
        if (v != null)
            v = v.trim();
        return v;
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append(super.toString());
        b.append(", backupSetId=").append(this.backupSetId);
        return b.toString();
    }

}
