package com.renrilin.backup.message;

/**
 * A message the backup server sends; the backup client receives it.
 */
public interface IBackupServerMessage extends IBackupMessage {
}
