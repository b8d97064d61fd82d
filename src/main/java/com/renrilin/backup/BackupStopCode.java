package com.renrilin.backup;

/**
 * Why a backup stopped. NONE is a backup that ran to its end; every other code cut it short.
 */
public enum BackupStopCode {
    NONE, NORMAL, DISCONNECT, CLOSED, NOT_USING, USING_ANOTHER, VALIDATION_NEEDED, TARGET_NOT_READY,
    TARGET_OUT_OF_SPACE, RESTORING, CLEAR_FILE_TODOS, DISABLED, BUSY, BATTERY;

    public boolean isComplete() {
        return this == NONE;
    }
}
