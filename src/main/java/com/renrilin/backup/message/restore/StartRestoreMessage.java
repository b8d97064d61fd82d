/*
 * Carries one secure restore job for the server to start; unlike the sync messages it has no
 * timestamp, so the job sits at position 0.
 */
package com.renrilin.backup.message.restore;

import com.renrilin.backup.message.ISecureBackupClientMessage;
import com.renrilin.backup.restore.SecureRestoreJob;
import com.renrilin.messaging.message.ObjectArrayMessage;

/**
 * Asks the server to start a remote restore of the job.
 */
public final class StartRestoreMessage extends ObjectArrayMessage implements ISecureBackupClientMessage {
    private static final long serialVersionUID = 8919372011566440791L;

    /**
     * Must stay 0 to match the one-element array the constructor builds.
     */
    private static final int RESTORE_JOB_INDEX = 0;

    public StartRestoreMessage() {
    }

    public StartRestoreMessage(SecureRestoreJob restoreJob) {
        super(new Object[] { restoreJob });
    }

    public SecureRestoreJob getRestoreJob() {
        return (SecureRestoreJob) super.get(RESTORE_JOB_INDEX);
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
