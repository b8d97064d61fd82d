package com.renrilin.backup.restore;

import java.io.Serializable;

/**
 * Marks a restore job as a push restore: the destination sends the files of another source to
 * this one. Its presence is all the engine reads; the host validates the job
 * (BackupManager.validatePushRestoreJob).
 */
public class PushRestorePacket implements Serializable {

	private static final long serialVersionUID = 1L;
}
