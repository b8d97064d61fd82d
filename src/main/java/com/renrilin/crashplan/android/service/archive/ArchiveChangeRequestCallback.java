/*
 * Receives the cause once a blocking archive change request ends.
 */
package com.renrilin.crashplan.android.service.archive;

public interface ArchiveChangeRequestCallback {
    public void onArchiveChangeRequestComplete(ArchiveBlockingRequest.UnblockedCause cause);
}
