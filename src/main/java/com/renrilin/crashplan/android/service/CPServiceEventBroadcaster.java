/*
 * Turns service events into Android broadcasts sent through the context given at construction.
 * Each method creates an Intent whose action comes from ServiceEventContract, adds any extras, and
 * sends it. Error events carry the error enum's name() string rather than the enum, so receivers
 * compare against those names. Only the deauthorize command goes out as an ordered broadcast.
 */
package com.renrilin.crashplan.android.service;

import android.content.Context;
import android.content.Intent;

import com.renrilin.crashplan.android.service.archive.ArchiveError;
import com.renrilin.crashplan.android.util.UniqueNode;

/**
 * Sends service events as broadcasts.
 */
public class CPServiceEventBroadcaster {

    /**
     * Set once by the constructor and used for every send.
     */
    Context ctx;

    public CPServiceEventBroadcaster(Context applicationContext) {
        this.ctx = applicationContext;
    }

    public void sendAuthorized(long authorityGuid) {
        Intent intent = new Intent(ServiceEventContract.ACTION_CPC_AUTHORIZED);
        intent.putExtra(ServiceEventContract.EXTRA_AUTHORITY_GUID, authorityGuid);
        ctx.sendBroadcast(intent);
    }

    /**
     * Carries the authority GUID together with the error code and message under the same extra
     * keys that the service-error broadcast uses.
     */
    public void sendAuthorizationError(long authorityGuid, ServiceError error, String errMsg) {
        Intent intent = new Intent(ServiceEventContract.ACTION_CPC_AUTHORIZATION_ERROR);
        intent.putExtra(ServiceEventContract.EXTRA_AUTHORITY_GUID, authorityGuid);
        intent.putExtra(ServiceEventContract.EXTRA_ERROR_CODE, error.name());
        intent.putExtra(ServiceEventContract.EXTRA_ERROR_MESSAGE, errMsg);
        ctx.sendBroadcast(intent);
    }

    public void sendSocialNetworkChanged() {
        Intent intent = new Intent(ServiceEventContract.ACTION_SOCIAL_NETWORK_CHANGED);
        ctx.sendBroadcast(intent);
    }

    public void sendSocialNetworkRefreshFailure() {
        Intent intent = new Intent(ServiceEventContract.ACTION_SOCIAL_NETWORK_REFRESH_FAILED);
        ctx.sendBroadcast(intent);
    }

    /**
     * Send when there is an error within the client service
     */
    public void sendServiceError(ServiceError error, String errMsg) {
        Intent intent = new Intent(ServiceEventContract.ACTION_SERVICE_ERROR);
        intent.putExtra(ServiceEventContract.EXTRA_ERROR_CODE, error.name());
        intent.putExtra(ServiceEventContract.EXTRA_ERROR_MESSAGE, errMsg);
        ctx.sendBroadcast(intent);

    }

    /**
     * The source length and time stamp are stored as long extras beside the node.
     */
    public void sendFileMetadataReceived(UniqueNode node, long fileSize, long timeStamp) {
        Intent filesIntent = new Intent(ServiceEventContract.ACTION_FILES_METADATA_RECEIVED);
        filesIntent.putExtra(ServiceEventContract.EXTRA_FILES_METADATA_UNIQUE_NODE, node);
        filesIntent.putExtra(ServiceEventContract.EXTRA_FILES_METADATA_SOURCE_LENGTH, fileSize);
        filesIntent.putExtra(ServiceEventContract.EXTRA_FILES_METADATA_SOURCE_TIME_STAMP, timeStamp);
        ctx.sendBroadcast(filesIntent);
    }

    /**
     * nodesInserted is sent under the child-nodes-count extra.
     */
    public void sendNodesDataLoadingComplete(UniqueNode node, int nodesInserted) {
        Intent nodesIntent = new Intent(ServiceEventContract.ACTION_NODES_DATA_LOADING_COMPLETE);
        nodesIntent.putExtra(ServiceEventContract.EXTRA_NODES_DATA_LOADING_COMPLETE_UNIQUE_NODE, node);
        nodesIntent.putExtra(ServiceEventContract.EXTRA_NODES_DATA_LOADING_COMPLETE_CHILD_NODES_COUNT, nodesInserted);
        ctx.sendBroadcast(nodesIntent);
    }

    public void sendArchiveError(ArchiveError error, String errMsg) {
        Intent intent = new Intent(ServiceEventContract.ACTION_ARCHIVE_ERROR);
        intent.putExtra(ServiceEventContract.EXTRA_ERROR_CODE, error.name());
        intent.putExtra(ServiceEventContract.EXTRA_ERROR_MESSAGE, errMsg);
        ctx.sendBroadcast(intent);
    }

    public void sendUpdateAvailable() {
        Intent intent = new Intent(ServiceEventContract.ACTION_UPDATE_AVAILABLE);
        ctx.sendBroadcast(intent);
    }

    /**
     * Because this is an ordered broadcast with a null permission, receivers need no permission to
     * get it; they run one at a time in priority order, and any one of them may abort the
     * broadcast.
     */
    public void sendDeauthorizeCommand() {
        Intent intent = new Intent(ServiceEventContract.ACTION_ORDERED_DEAUTHORIZE_CLIENT);
        ctx.sendOrderedBroadcast(intent, null);
    }

}
