package com.renrilin.backup.message;

/**
 * A message the backup client sends; the backup server receives it.
 */
public interface IBackupClientMessage extends IBackupMessage {
}
