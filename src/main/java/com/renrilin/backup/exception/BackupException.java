package com.renrilin.backup.exception;

/**
 * Thrown when the backup manager cannot create or set up a backup client or server.
 */
public class BackupException extends Exception {

    private static final long serialVersionUID = -1581637826553920125L;

    public BackupException(String message, Exception cause) {
        super(message, cause);
    }
}
