package com.renrilin.crashplan.android.task;

import android.os.AsyncTask;

import com.renrilin.crashplan.android.activity.CPFragmentActivity;
import com.renrilin.crashplan.android.data.AppConfig;
import com.renrilin.crashplan.android.data.CrashPlanApplication;
import com.renrilin.crashplan.android.service.archive.ArchiveBlockingRequest;
import com.renrilin.crashplan.android.util.CPLog;
import com.renrilin.crashplan.android.util.UniqueNode;

import java.lang.ref.WeakReference;

/**
 * Asynchronously requests children of a given {@link UniqueNode}.
 *
 */
public class FindChildrenTask extends AsyncTask<UniqueNode, Void, ArchiveBlockingRequest.UnblockedCause> {
    /** string Tag for logging */
    private final String TAG = getClass().getSimpleName();
    /** weak reference to the fragment activity as a means to access the peerservice */
    WeakReference<CPFragmentActivity> activity;
    /** A blocking request that will be completed when the parent is updated in the archive */
    private ArchiveBlockingRequest blockingRequest;
    /** Completion listener */
    private OnFindChildrenTaskCompleteListener callback;

    /**
     * Builds the task
     * @param fragmentActivity the parent activity
     * @param completionListener listener to alert when the children have been updated
     */
    public FindChildrenTask(CPFragmentActivity fragmentActivity, OnFindChildrenTaskCompleteListener completionListener) {

        if (fragmentActivity == null) {
            throw new IllegalArgumentException("activity is null");
        }
        if (completionListener == null) {
            throw new IllegalArgumentException("callback is null");
        }

        // Only a weak reference is kept so a task that outlives its activity does not hold it in
        // memory; every use has to check get() for null again.
        activity = new WeakReference<CPFragmentActivity>(fragmentActivity);
        callback = completionListener;
        blockingRequest = new ArchiveBlockingRequest(fragmentActivity.getApplicationContext());
    }

    /**
     * Attempts to retrieve the passed in parent {@link UniqueNode}'s children.  The activity is used to access
     * the peer service that performs the request.
     *
     * @param arParent the parent node
     * @return UnblockedCause
     */
    @Override
    protected ArchiveBlockingRequest.UnblockedCause doInBackground(UniqueNode... arParent) {

        // With the activity already gone, no request is made; onPostExecute then finds get() null
        // as well and skips the callback.
        if (activity.get() == null) {
            return null;
        }

        // check network connection status
        CrashPlanApplication app = (CrashPlanApplication) activity.get().getApplicationContext();
        // Being offline returns OFFLINE at once, and that cause still reaches the listener.
        if (!app.isNetworkConnected()) {
            return ArchiveBlockingRequest.UnblockedCause.OFFLINE;
        }

        if (isCancelled()) {
            return null;
        }

        // Only the first node is used; executing with no argument throws
        // ArrayIndexOutOfBoundsException.
        final UniqueNode node = arParent[0];

        CPLog.d(TAG, "Executing LoadDirectoryTask, node=" + node);

        // get the archive update timeout from the config
        AppConfig config = AppConfig.getInstance();

        // get the children and wait for them to change
        return blockingRequest.blockUntilArchiveChanges(
                config.getNodeUpdateTimeoutSeconds(),
                node,
                new Runnable() {
                    @Override
                    public void run() {
                        CPLog.d("ArchiveRequest","executing findChildren");
                        // blockUntilArchiveChanges is handed this runnable rather than its result,
                        // so it decides when findChildren is issued relative to its own wait.
                        CPFragmentActivity fragmentActivity = activity.get();
                        if (fragmentActivity != null) {
                            fragmentActivity.getPeerService().findChildren(node);
                        }
                    }
                });
    }

    /**
     * Closes any resources and sets references to null so they can be gced
     */
    private void cleanUp() {
        CPLog.d(TAG, "Entering cleanUp()");
        if ( blockingRequest != null ) {
            blockingRequest.cleanUp();
        }
        blockingRequest = null;
        // After cleanUp, activity is null, so no later step may call activity.get().
        activity = null;

    }

    /**
     * Cancels the active AsyncTask event
     */
    @Override
    protected void onCancelled() {
        // cancel subscriptions to archive updates
        if ( blockingRequest != null ) {
            // Cancel must come before cleanUp, because cleanUp sets blockingRequest to null.
            blockingRequest.cancel();
        }
        cleanUp();
    }

    /**
     * Handles the callback to the listener that originally instantiated this FindChildrenTask, provided the task
     * was not cancelled and the activity is still alive.
     * @param result the result of the blocking request for changes in the archive.
     */
    @Override
    protected void onPostExecute( ArchiveBlockingRequest.UnblockedCause result ) {

        if (isCancelled()) {
            cleanUp();
            return;
        }

        // A finishing activity gets no result, just like a collected one.
        if (activity.get() == null || activity.get().isFinishing()) {
            cleanUp();
            return;
        }

        // cleanUp does not clear callback, so the listener can still be called after resources are
        // released.
        cleanUp();
        callback.onFindNodeChildrenTaskComplete(result);
    }

    /**
     * Callback interface that is invoked when the FindChildrenTask completes execution.
     */
    public static interface OnFindChildrenTaskCompleteListener {
        /**
         * Called when the {@link FindChildrenTask} completes.
         * @param result contains a cause for the unblocking
         */
        public void onFindNodeChildrenTaskComplete(ArchiveBlockingRequest.UnblockedCause result);

    }
}
