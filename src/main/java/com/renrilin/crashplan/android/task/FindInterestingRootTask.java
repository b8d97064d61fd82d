package com.renrilin.crashplan.android.task;

import android.os.AsyncTask;

import com.renrilin.crashplan.android.service.peer.PeerServiceBinder;
import com.renrilin.crashplan.android.util.UniqueNode;

/**
 * Asynchronously requests the "interesting" root for the given device.
 *
 *
 */
public class FindInterestingRootTask extends AsyncTask<UniqueNode, Void, UniqueNode> {
    private PeerServiceBinder peerService;
    /** Callback to execute onPostExecute */
    private OnFindInterestingRootTaskCompleteListener callback;

    /**
     * Ctor.
     * @param service peerServiceApi
     * @param listener completion callback
     */
    public FindInterestingRootTask(PeerServiceBinder service, OnFindInterestingRootTaskCompleteListener listener) {

        // Both are required up front so a missing one fails here rather than on the background
        // thread.
        if (service == null) {
            throw new IllegalArgumentException("peerService is null");
        }
        if (listener == null) {
            throw new IllegalArgumentException("listener is null");
        }

        peerService = service;
        callback = listener;
    }

    /**
     * In a non UI thread, use the binder to request the interesting root of the node.
     * @param arParent the node to start from
     * @return UniqueNode 
     */
    @Override
    protected UniqueNode doInBackground(UniqueNode... arParent) {
        // Only the first node is used; at least one must be passed.
        final UniqueNode node = arParent[0];

        // If cancelled before the request starts, no request is made and null is returned.
        return isCancelled() ? null : peerService.findInterestingRoot(node);
    }

    /**
     * Callback for the calling activity 
     * @param node the result of the search for the device root node.
     */
    @Override
    protected void onPostExecute(UniqueNode node) {
        // A cancelled task never notifies the listener; AsyncTask also calls onCancelled rather
        // than this method after cancel.
        if (!isCancelled()) {
            callback.onFindInterestingRootTaskComplete(node);
        }
    }

    /**
     * Callback interface.
     */
    public static interface OnFindInterestingRootTaskCompleteListener {
        /**
         * Fired when the root is found.
         * @param node the "root" node
         */
        public void onFindInterestingRootTaskComplete(UniqueNode node);
    }
}
