package com.renrilin.backup.restore;

/**
 * Why a browse or search of an archive failed.
 */
public enum BackupQueryErrorCode {
    IO_EXCEPTION, EXPIRED, NOT_INITIALIZED
}
