package com.renrilin.crashplan.android.service.archive;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.renrilin.crashplan.android.util.CPLog;
import com.renrilin.crashplan.android.util.LeakyTimer;
import com.renrilin.crashplan.android.util.ThreadBlocker;
import com.renrilin.crashplan.android.util.UniqueNode;
import com.renrilin.crashplan.android.util.Utils;

/**
 * An object that can request a change in the Archive data from the service and block any thread. The blocked thread
 * will wake on the receipt of new data, or the loss of connectivity.
 * 
 */
public class ArchiveBlockingRequest implements ArchiveChangeRequestCallback {
    private final String TAG = this.getClass().getSimpleName();

    private final ThreadBlocker blocker = new ThreadBlocker();
    private final Context context;

    /**
     * The timer, the broadcast receiver and cancel() can all write this. The blocked thread
     * returns whichever value was written last.
     */
    private UnblockedCause unblockedCause;

    private LoadingCompleteReceiver loadingCompleteReceiver;

    private LeakyTimer timer;

    public ArchiveBlockingRequest(Context context) {
        this.context = context;
    }

    /**
     * Blocks the current thread until either new data has been received, connectivity is lost, or the timeout has
     * elapsed
     * 
     * @param timeoutInSeconds
     * @param forNode
     * @param archiveChangeRequest
     * @return the cause of the unblock, ie. LOADING_COMPLETED or OFFLINE
     */
    public UnblockedCause blockUntilArchiveChanges(int timeoutInSeconds, UniqueNode forNode, Runnable archiveChangeRequest) {
        try {
            // Reset on every call so an earlier request's cause is not returned. It stays
            // NO_CAUSE_SET if setup throws before anything unblocks.
            unblockedCause = UnblockedCause.NO_CAUSE_SET;

            // The receiver is registered and the timer started before the request runs, so a
            // response that arrives at once is not missed.
            registerReceiver(forNode);

            CPLog.v(TAG, "Starting LeakyTimer");
            // Converts seconds to milliseconds, e.g. 30 gives 30000. Keep timeoutInSeconds at or
            // below 2,147,483 so the product fits in an int.
            timer = LeakyTimer.startNewTimer(timeoutInSeconds * 1000, new Runnable() {

                @Override
                public void run() {
                    CPLog.d("LeakyTimerRunnable",
                            "Timer expired, running timer task");
                    onArchiveChangeRequestComplete(UnblockedCause.TIMED_OUT);
                }
            });

            CPLog.v(TAG, "Running archive change request");
            archiveChangeRequest.run();

            CPLog.v(TAG, "Blocking thread while we wait for a response or a timeout.");
            // Waits until the timer, the receiver or cancel() calls unblock.
            blocker.block();
        } finally {
            CPLog.v(TAG, "Unblocked; cleaning up.");
            // This runs even if registration or the request throws, so the receiver is never left
            // registered and the timer never left running.
            cleanUp();
        }

        CPLog.v(TAG, "Result: " + unblockedCause);
        return unblockedCause;
    }

    /**
     * This must be called if the service detects a loss of connection (off-lining). If this method is not called, then
     * the {@link ArchiveBlockingRequest#blockUntilArchiveChanges(int, UniqueNode, Runnable)} method
     * will block the thread for the full timeoutInSeconds.
     */
    public void cancel() {
        CPLog.d(TAG, "Cancelling ArchiveBlockingRequest");
        unblockedCause = UnblockedCause.REQUEST_CANCELLED;
        blocker.unblock();
    }

    /**
     * Can run more than once. Both fields are nulled after release, and a failed unregister is
     * only logged.
     */
    public void cleanUp() {
        CPLog.v(TAG, "Entering cleanUp()");

        if (loadingCompleteReceiver != null) {
            try {
                context.unregisterReceiver(loadingCompleteReceiver);
            } catch (Exception e) {
                CPLog.w(TAG, "Exception thrown when unregistering receiver: ", e);
            }
        }
        loadingCompleteReceiver = null;

        if (timer != null && !timer.isCancelled()) {
            timer.cancel();
        }
        timer = null;
    }

    /**
     * Register a BroadcastReceiver to listen for the loading-complete event.
     * 
     * @param node The node to listen for
     */
    protected void registerReceiver(UniqueNode node) {
        loadingCompleteReceiver = new LoadingCompleteReceiver(node, this);
        context.registerReceiver(loadingCompleteReceiver, loadingCompleteReceiver.createFilter());
    }

    /**
     * Called when the blocking feature is unblocked. Will notify the {@link ArchiveBlockingRequest} instance of the
     * cause of the unblocking.
     */
    @Override
    public void onArchiveChangeRequestComplete(UnblockedCause cause) {
        CPLog.v(TAG, "Received ArchiveChangeRequestComplete callback:" + cause);
        unblockedCause = cause;
        blocker.unblock();
    }

    private class LoadingCompleteReceiver extends BroadcastReceiver {
        private static final String TAG = "LoadingCompleteReceiver";
        /**
         * These action strings and the extra keys below must match the service's broadcasts
         * exactly, or no response is ever seen.
         */
        private static final String SUCCESS_ACTION = "com.renrilin.crashplan.android.service.ServiceEventContract.ACTION_NODES_DATA_LOADING_COMPLETE";
        private static final String ERROR_ACTION = "com.renrilin.crashplan.android.service.ServiceEventContract.ACTION_ARCHIVE_ERROR";
        private final UniqueNode node;
        private final ArchiveChangeRequestCallback callback;

        public LoadingCompleteReceiver(UniqueNode node, ArchiveChangeRequestCallback callback) {
            this.node = node;
            this.callback = callback;
        }

        /**
         * Create and return an IntentFilter that listens for the 'loading complete' intent
         * 
         * @return The created IntentFilter
         */
        public IntentFilter createFilter() {
            IntentFilter filter = new IntentFilter();
            filter.addAction(SUCCESS_ACTION);
            filter.addAction(ERROR_ACTION);
            return filter;
        }

        /**
         * Handles 'loading complete' intents, checks if that loading complete intent is the file folder requested. If it
         * is, call the notification callback.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            CPLog.v(TAG, "Received Intent broadcast: " + intent.getAction());
            if (intent.getAction().equals(SUCCESS_ACTION)) {

                UniqueNode receivedNode = intent.getParcelableExtra("com.renrilin.crashplan.android.service.ServiceEventContract.EXTRA_NODES_DATA_LOADING_COMPLETE_UNIQUE_NODE");
                int childNodes = intent.getIntExtra("com.renrilin.crashplan.android.service.ServiceEventContract.EXTRA_NODES_DATA_LOADING_COMPLETE_CHILD_NODES_COUNT", 0);

                if (!Utils.truthy(receivedNode.deviceGuid)) {
                    CPLog.d(TAG, "Device GUID is 0, must be an empty directory");
                    callback.onArchiveChangeRequestComplete(UnblockedCause.LOADING_COMPLETED_EMPTY_DIR);
                } else if (node.deviceGuid == receivedNode.deviceGuid && node.fileId.equals(receivedNode.fileId)) {
                    CPLog.d(TAG, "Found matching fileID and device GUID - change request complete.");
                    UnblockedCause cause;
                    // A missing count extra defaults to 0, which reports an empty directory.
                    if (childNodes > 0) {
                        cause = UnblockedCause.LOADING_COMPLETED;
                    } else {
                        cause = UnblockedCause.LOADING_COMPLETED_EMPTY_DIR;
                    }
                    callback.onArchiveChangeRequestComplete(cause);
                } else {
                    CPLog.d(TAG, "FileID and device GUID do NOT match; continuing to wait for broadcasts. I'm waiting for " + node
                            + " but I received " + receivedNode + " instead.");
                }
            } else if (intent.getAction().equals(ERROR_ACTION)) {
                // Every archive error broadcast ends the wait as NOT_AUTHORIZED, whatever node or
                // error type it concerns.
                UnblockedCause cause = UnblockedCause.NOT_AUTHORIZED;
                callback.onArchiveChangeRequestComplete(cause);
            }

        }

    }

    public enum UnblockedCause {
        /**
         * Some error prevented the thread block mechanism from even starting
         */
        NO_CAUSE_SET,

        /**
         * The blocking mechanism successfully got new data
         */
        LOADING_COMPLETED,

        /**
         * The blocking mechanism got a message back from the service indicating there was no children.
         */
        LOADING_COMPLETED_EMPTY_DIR,

        /**
         * The blocking mechanism timed out
         */
        TIMED_OUT,

        /**
         * The blocking mechanism was interrupted because the service went offline
         */
        OFFLINE,

        /**
         * The archive request was cancelled
         */
        REQUEST_CANCELLED,

        /**
         * The archive request was not authorized
         */
        NOT_AUTHORIZED
    }
}
