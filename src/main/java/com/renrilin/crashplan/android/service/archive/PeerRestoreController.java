package com.renrilin.crashplan.android.service.archive;

import com.renrilin.backup.BackupCiphers;
import com.renrilin.backup.handler.BlockRestoreTool;
import com.renrilin.backup.handler.RestoreTool;
import com.renrilin.backup.save.BackupData;
import com.renrilin.crashplan.android.R;
import com.renrilin.crashplan.android.collections.UniqueConcurrentQueue;
import com.renrilin.crashplan.android.contentproviders.devices.DevicesManager;
import com.renrilin.crashplan.android.data.CrashPlanApplication;
import com.renrilin.crashplan.android.model.Device;
import com.renrilin.crashplan.android.service.ServiceError;
import com.renrilin.crashplan.android.service.command.IServerCommand;
import com.renrilin.crashplan.android.service.peer.PeerService;
import com.renrilin.crashplan.android.util.CPException;
import com.renrilin.crashplan.android.util.CPLog;
import com.renrilin.crashplan.android.util.LeakyTimer;
import com.renrilin.crashplan.android.util.UniqueNode;
import com.renrilin.crashplan.android.util.Utils;
import com.renrilin.crypto.CryptoException;
import com.renrilin.crypto.MD5Value;
import com.renrilin.io.path.FileId;
import com.renrilin.io.path.Path;
import com.renrilin.messaging.ProtoFactory;
import com.renrilin.peer.RemotePeer;
import com.renrilin.protos.core.CommandMessages;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Queue;

/**
 * This class controls restore job requests, including the following:
 *  - Sending the appropriate request messages
 *  - Managing progress
 *  - Handling restore error state
 *
 * Requests are queued and processed one at a time; a new RestoreJob (which stores the state of the
 * current restore) is created for each request taken from the queue.
 */
class PeerRestoreController {

    private final String TAG = getClass().getSimpleName();

    private boolean checksumOutputFiles = true;

    /**
     * Timer period and first delay, in milliseconds.
     */
    final long WAIT_TIME = 5 * 1000L;
    /**
     * Longest allowed gap since the job's last recorded action.
     */
    final long BLOCK_TIMEOUT_LENGTH = 120 * 1000L;
    /**
     * Longest allowed silence on the peer session.
     */
    final long ACTIVITY_TIMEOUT_LENGTH = 30 * 1000L;

    private final RemotePeer peer;
    private final PeerService service;
    private final RestoreTool.RestoreBlockHandler blockHandler;
    private final StreamFactory streamFactory;
    private final Queue<RestoreRequestData> pendingRestoreRequests;
    private RestoreJob currentRestoreJob;

    private LeakyTimer timer;

    private enum RestoreStopReason { CANCELLED, FAILED };


    public PeerRestoreController(final RemotePeer peer, final PeerService service,
                                 StreamFactory streamFactory, RestoreTool.RestoreBlockHandler blockHandler) {
        this.peer = peer;
        this.service = service;
        this.blockHandler = blockHandler;
        this.streamFactory = streamFactory;

        // If possible, we want to avoid duplicates in this queue.  If the same request is put in twice,
        // the second entry will be ignored.
        pendingRestoreRequests = new UniqueConcurrentQueue<RestoreRequestData>();
    }

    /**
     * Restore the given node.
     *
     */
    void restoreFile(RestoreRequestData request) {
        addRestoreRequest(request);
    }

    private synchronized void addRestoreRequest(RestoreRequestData restoreRequest) {
        CPLog.d(TAG, "Add to pending before:" + pendingRestoreRequests.size());
        pendingRestoreRequests.add(restoreRequest);
        CPLog.d(TAG, "Add to pending after:" + pendingRestoreRequests.size());
        // While a job is active, the new request only waits in the queue.
        if (!RestoreJob.isActive(currentRestoreJob)) {
            // Start initalizing the job immediately if there isn't already one in progress
            initNextRestoreJob();
        }
        // Start a timer, which will time out the current restore job if it
        // takes too long.
        if (currentRestoreJob != null) {
            startTimer();
        }
    }

    /**
     * Pop the next restore request off the queue and initialize a RestoreJob for it.  After the RestoreJob
     * is initialized, send a request to the Restore Peer to start.
     */
    private void initNextRestoreJob() {
        // Cleared first so that an empty queue leaves no current job.
        currentRestoreJob = null;
        RestoreRequestData restoreRequestData = null;

        try {
            restoreRequestData = pendingRestoreRequests.poll();
            if (restoreRequestData == null) {
                CPLog.d(TAG, "Unable to initialize restore job, empty queue");
                stopTimer();
                return;
            }
            currentRestoreJob = new RestoreJob(restoreRequestData, buildRestoreTool(restoreRequestData));
            Device device = DevicesManager.getDevice(service, restoreRequestData.node.deviceGuid);
            long destinationGuid = restoreRequestData.node.destinationGuid;
            // These checks happen before contacting the server. A failure consumes the request and
            // moves on to the next one.
            if (device.getDestinationByGuid(destinationGuid) == null) {
                throw new Exception("Device "+device.getGuid()+" has no authority");
            }
            
            if (Utils.findStorageDirForLocation(Utils.StorageLocation.REQUIRE_EXTERNAL) == null) {
                throw new Exception("External Storage not ready");
            }
            
        } catch (CryptoException ex) {
            CPLog.e(TAG, "Unable to initialize restore job: ", ex);
            markFileAsStopped(restoreRequestData, RestoreStopReason.FAILED);
            sendRestoreFailedBroadcast(ex, restoreRequestData.remoteFilePath.getName());
            // Each failed request has already been polled off the queue, so this recursion runs at
            // most once per queued request. It ends when poll returns null and the timer is
            // stopped.
            initNextRestoreJob();
            return;
        } catch (Exception e) {
            e.printStackTrace();
            CPLog.e(TAG, "Unable to initialize restore job: ", e);
            onCurrentRestoreFailed(e);
            initNextRestoreJob();
            return;
        }

        CPLog.d(TAG, "Authorizing the restore server");
        // The submit message is sent to the controller's peer once the destination's target is
        // authorized.
        long targetGuid = DevicesManager.getTargetGuidFromDestination(service, restoreRequestData.node.deviceGuid, restoreRequestData.node.destinationGuid);
        final RemotePeer destination = service.getRemotePeer(targetGuid);
        final RestoreJob requestedJob = currentRestoreJob;
        service.getCommandExecutor().executeCommand(destination, new IServerCommand() {
            @Override
            public void execute(RemotePeer authority) {
                synchronized (PeerRestoreController.this) {
                    // This callback runs after authorization completes. Only the job it was made
                    // for, still current and in Pending, gets a submit request, so a second
                    // callback cannot resubmit.
                    if (currentRestoreJob == requestedJob && currentRestoreJob.state == RestoreJob.RestoreState.Pending) {
                        CPLog.d(TAG, "Restore server authorized, sending restore request");
                    } else {
                        CPLog.d(TAG, "Restore was already started, not submitting a new request.");
                        return;
                    }

                    // Build the restore request message
                    RestoreRequestData restoreInfo = currentRestoreJob.restoreInfo;
                    CommandMessages.SubmitRestoreJobRequest.Builder b = CommandMessages.SubmitRestoreJobRequest.newBuilder();
                        b.setSourceGuid(restoreInfo.node.deviceGuid)
                       .addPathsBuilder()
                            .setIsDirectory(restoreInfo.remoteFilePath.isDirectory())
                            .setPath(restoreInfo.remoteFilePath.getSafePath());
                    b.setOriginationGuid(service.getLocalLocation().getPeerId());

                    CommandMessages.SubmitRestoreJobRequest msg = b.build();
                    // The state moves to Starting only after the message is sent. If the peer is
                    // offline, the job stays Pending until the timer times it out.
                    if (peer.isConnected()) {
                        // Node states written along the way are 2 on submit, 3 on start and 4 on
                        // finish. Failure writes 5, and a stopped update request writes 7.
                        QueryHelper.updateNodeState(service.getContentResolver(), restoreInfo.node, 2);
                        service.sendMessage(peer, ProtoFactory.WrapMessage(msg));
                        currentRestoreJob.state = RestoreJob.RestoreState.Starting;
                    } else {
                        CPLog.d(TAG, "AuthorityPeer is not connected, not attempting restore");
                    }
                }
            }

            @Override
            public void onError(RemotePeer authority, ServiceError error) {
                synchronized (PeerRestoreController.this) {
                    if (currentRestoreJob != requestedJob) {
                        return;
                    }
                    // An unreachable server fails only the current job, then the queue advances.
                    String errorMsg = service.getString(R.string.SERVER_UNAVAILABLE);
                    onCurrentRestoreFailed(new Exception(errorMsg));
                    initNextRestoreJob();
                }
            }
        });
    }

    /**
     * Kick off the current job.
     *
     * @param numberOfBlocks The number of blocks we're expecting
     * @param fileId The FileId object for the target file
     * @param sourceStrongChecksum The Strong Checksum for the file
     * @param verifyFileChecksum If true, we'll verify output file is correct when the job is complete
     */
    synchronized void startRestoreJob(int numberOfBlocks, FileId fileId, MD5Value sourceStrongChecksum, boolean verifyFileChecksum) {
        try {
            // This flag belongs to the controller, not the job. It is set even when the call is
            // then ignored, and receiveRestoreBlock reads it for every block.
            checksumOutputFiles = verifyFileChecksum;

            // Only a job whose submit request was sent may start. Late or repeated start messages
            // are dropped.
            if (currentRestoreJob.state != RestoreJob.RestoreState.Starting) {
                CPLog.d(TAG, "Attempted to start a restore job, but current job not in STARTING state:" + currentRestoreJob.state);
                return;
            }
            CPLog.d(TAG, "Starting restore job");

            File outputDir = Utils.findStorageDirForLocation(Utils.StorageLocation.REQUIRE_EXTERNAL);

            CPLog.d(TAG, "Creating temp file:" + currentRestoreJob.restoreInfo.remoteFilePath.getName());
            // If no external directory is found here, the null directory makes createTempFile fall
            // back to the default temp directory.
            final File tempFile = File.createTempFile(currentRestoreJob.restoreInfo.remoteFilePath.getName(), null, outputDir);
            currentRestoreJob.onStarted(tempFile, streamFactory.createOutputStream(tempFile), numberOfBlocks, sourceStrongChecksum, verifyFileChecksum);
            QueryHelper.updateNodeState(service.getContentResolver(), currentRestoreJob.restoreInfo.node, 3);

        } catch (CPException e) {
            e.printStackTrace();
            // A failure to open the output fails every queued request as well as the current one.
            failAllRestores(e.getWrappedException());
        } catch (IOException e) {
            e.printStackTrace();
            failAllRestores(e);
        }
    }

    /**
     * This method is called when new blocks come in for the current restore.
     */
    synchronized void receiveRestoreBlock(BackupData block) {
        try {

            if (currentRestoreJob == null ) {
                CPLog.d(TAG, "Current restore job is null, ignoring backup data");
                return;
            }

            // Blocks arriving after the expected count are dropped without touching the job.
            if(currentRestoreJob.blocksReceived > currentRestoreJob.getTotalBlocksForFile()){
                CPLog.d(TAG, "Too many blocks sent!");
                return;
            }

            final float percentComplete = currentRestoreJob.onNewBackupData(block, blockHandler, checksumOutputFiles);
            QueryHelper.updateNodeProgress(service.getContentResolver(), currentRestoreJob.restoreInfo.node, percentComplete);
        } catch (CPException e) {
            CPLog.e(TAG, "Failure while receiving new backup data: "+e.getMessage(), e);
            // Every failure first cancels, so a stop message is sent and the node goes back to its
            // queued state. It then fails, which overrides the node state to 5 and puts the job
            // into Failed, so a later restoreStopped does nothing but advance. A CPException only
            // cancels and never broadcasts a failure.
            cancelRestore(currentRestoreJob.restoreInfo.node);
        } catch (IOException e) {
            CPLog.e(TAG, "Failure while receiving new backup data: "+e.getMessage(), e);
            cancelRestore(currentRestoreJob.restoreInfo.node);
            onCurrentRestoreFailed(e);
        } catch (RestoreTool.BlockChecksumFailedException e) {
            CPLog.e(TAG, "Failure while receiving new backup data - block checksum failed: "+e.getMessage(), e);
            cancelRestore(currentRestoreJob.restoreInfo.node);
            onCurrentRestoreFailed(e);
        } catch (CryptoException e) {
            CPLog.e(TAG, "Failure while receiving new backup data, unable to decrypt block: "+e.getMessage(), e);
            cancelRestore(currentRestoreJob.restoreInfo.node);
            onCurrentRestoreFailed(e);
        }
    }

    /**
     * Main handler for when the restore job stops running.
     * It is expected that this will be called in *all* cases where the restore stops.
     * - If the restore stopped because it completed correctly, call the onFinished() handler and update the node
     * - If the restore stopped and was *cancelled*, mark the job as cancelled
     * - If the restore stopped because it *failed*, mark the node as 'failed', and broadcast the error
     */
    synchronized void restoreStopped(boolean isComplete, boolean hasError) {
        // The server stopped before any start arrived, which is reported as the file not being
        // backed up.
        if (currentRestoreJob != null && currentRestoreJob.state == RestoreJob.RestoreState.Starting) {
            CPLog.e(TAG, "Download never started, but restoreStopped called!");
            onCurrentRestoreFailed(new Exception(service.getString(R.string.file_not_backed_up)));
        } else if (currentRestoreJob != null && currentRestoreJob.state == RestoreJob.RestoreState.CancelRequested) {
            if (isComplete) {
                CPLog.wtf(TAG, "Requested to stop restore job, but 'isComplete == true'?!");
            }
            currentRestoreJob.onCancelled();
        } else if (currentRestoreJob != null && currentRestoreJob.state == RestoreJob.RestoreState.Failed) {
            CPLog.d(TAG, "Restore failed, ignoring restoreStopped message");
        } else if (hasError) {
            // There was an error during restore, log and notify
            onCurrentRestoreFailed(null);
            CPLog.e(TAG, "RESTORE JOB ENDED WITH AN ERROR (But error info unavailable...)");
        } else if (currentRestoreJob != null && isComplete) {
            Path saveAsPath;
            try {
                // On successful completion, build the new file path and inform RestoreJob
                saveAsPath = buildPathForRestoredFile(currentRestoreJob.restoreInfo);
                currentRestoreJob.onFinished(saveAsPath);
                QueryHelper.updateNodeState(service.getContentResolver(), currentRestoreJob.restoreInfo.node, 4);
                QueryHelper.updateLocalSafePath(service.getContentResolver(), currentRestoreJob.restoreInfo.node, saveAsPath.getSafePath());
            } catch (CPException e) {
                CPLog.e(TAG, "Unable to retrieve new path for file restore: restore has failed!", e);
                onCurrentRestoreFailed(e.getWrappedException());
            } catch (IOException e) {
                CPLog.e(TAG, "Unable to complete restore: ", e);
                onCurrentRestoreFailed(e);
            }
        } else if (RestoreJob.isActive(currentRestoreJob)) {
            CPLog.wtf(TAG, "Received RestoreStopped, but both is_completed and is_error are False??");
            onCurrentRestoreFailed(null);
        }

        // Every branch ends by taking the next request, including failures and cancels.
        initNextRestoreJob();
    }

    /**
     * Cancel the current restore job for the given node.
     */
    synchronized void cancelRestore(UniqueNode node) {
        stopRestore(node, RestoreStopReason.CANCELLED);
    }

    /**
     * Cancel the current restore job request.
     * This differs from cancelRestore(node) in that the specific node does not need to be supplied.
     */
    synchronized void cancelCurrentRestore() {
        if (currentRestoreJob != null) {
            // Passes the request itself, so the request overload is chosen.
            stopRestore(currentRestoreJob.restoreInfo, RestoreStopReason.CANCELLED);
        } else {
            CPLog.d(TAG, "Request to cancel current restore job ignored, no current job.");
        }
    }

    /**
     * Call to stop the current restore job and mark as failed.
     */
    synchronized void failRestore(UniqueNode node) {
        stopRestore(node, RestoreStopReason.FAILED);
    }

    /**
     * Cancel all current and pending restore jobs
     */
    synchronized void cancelAllRestores() {
        // Iterates a copy because stopRestore removes each entry from the queue while the loop
        // runs.
        for (RestoreRequestData restoreData : new ArrayList<RestoreRequestData>(pendingRestoreRequests)) {
            stopRestore(restoreData, RestoreStopReason.CANCELLED);
        }
        if (currentRestoreJob != null) {
            // cancelRestore sends the stop message and reverts the node. The job is then marked
            // cancelled at once instead of waiting for restoreStopped.
            cancelRestore(currentRestoreJob.restoreInfo.node);
            currentRestoreJob.onCancelled();
        }
        stopTimer();
    }

    /**
     * Call to fail all current and pending restore jobs.
     */
    synchronized void failAllRestores(Exception e) {
        // Remove from pending, and mark as failed
        for (RestoreRequestData restoreData : new ArrayList<RestoreRequestData>(pendingRestoreRequests)) {
            stopRestore(restoreData, RestoreStopReason.FAILED);
        }
        // Cancel the current, and mark as failed
        if (currentRestoreJob != null) {
            // The stop message goes out first; the failure then sets node state 5 and broadcasts
            // once.
            cancelRestoreJob(currentRestoreJob);
            onCurrentRestoreFailed(e);
        }
        stopTimer();
    }

    /**
     * Cancel the restore job with the given node.  If it is in the pending queue, remove it.  If it
     * is the current job, stop the restore request.
     */
    private void stopRestore(UniqueNode node, RestoreStopReason reason) {
        // Resolves a node to its request, preferring the current job over queued entries.
        RestoreRequestData restoreRequest = getRequestForNode(node);
        if (restoreRequest == null) {
            CPLog.wtf(TAG, "Asked to cancel a restore job that doesn't appear to actually exist?!");
        } else {
            CPLog.d(TAG, "Cancelling restore request: " + restoreRequest);
            stopRestore(restoreRequest, reason);
        }
    }

    /**
     * Cancel the given restore request.  If it is in the pending queue, remove it.  If it
     * is the current job, stop the restore request.
     *
     * @param restoreRequest Cancel this restore record
     * @param reason Why the restore is stopped; decides the node's new state
     */
    private synchronized void stopRestore(RestoreRequestData restoreRequest, RestoreStopReason reason) {
        if (pendingRestoreRequests.contains(restoreRequest)) {
            CPLog.d(TAG, "Cancel requested on pending restore job - removing from queue");
            CPLog.d(TAG, "Remove from pending before:" + pendingRestoreRequests.size());
            pendingRestoreRequests.remove(restoreRequest);
            CPLog.d(TAG, "Remove from pending after:" + pendingRestoreRequests.size());
        }
        // A request can be both pending and current; both cases are handled, and the node is
        // marked even when it is neither.
        if (currentRestoreJob != null && restoreRequest.equals(currentRestoreJob.restoreInfo)) {
            cancelRestoreJob(currentRestoreJob);
        }

        // Mark the specific file as stopped
        markFileAsStopped(restoreRequest, reason);
    }

    /**
     * Send a 'stop restore' message to the server for this restore job.
     * Sets the current job to 'CancelRequested' state.
     *
     * @param job The job that should be cancelled
     */
    private synchronized void cancelRestoreJob(RestoreJob job) {
        if (job == null) {
            CPLog.wtf(TAG, "Asked to cancel a restore job that doesn't appear to actually exist?!");
            return;
        }
        CPLog.d(TAG, "Asked to cancel job: " + job);
        // Callers always pass the current job. The guard sends the stop message at most once per
        // job.
        if (!currentRestoreJob.state.equals(RestoreJob.RestoreState.CancelRequested)) {
            currentRestoreJob.onCancelRequested();
            CommandMessages.StopRestoreJobRequest msg = CommandMessages.StopRestoreJobRequest.newBuilder()
                    .setSourceGuid(job.restoreInfo.node.deviceGuid)
                    .setOriginationGuid(service.getLocalLocation().getPeerId()).build();
            service.sendMessage(peer, ProtoFactory.WrapMessage(msg));
        } else {
            CPLog.d(TAG, "Job already in 'CancelRequested' state: " + job);
        }
    }

    // Handler for failures of the current RestoreJob.
    // This is called by the "restoreStopped" method if errors are reported, among others.
    private void onCurrentRestoreFailed(Exception e) {

        // Prevent error handler for being called twice for one restore
        if (currentRestoreJob == null || currentRestoreJob.state == RestoreJob.RestoreState.Failed) {
            CPLog.d(TAG, "onCurrentRestoreFailed() already called for this restore job; doing nothing.");
            return;
        }
        markFileAsStopped(currentRestoreJob.restoreInfo, RestoreStopReason.FAILED);
        String filename = currentRestoreJob.restoreInfo.remoteFilePath.getName();
        sendRestoreFailedBroadcast(e, filename);

        currentRestoreJob.onFailed();
    }

    private void sendRestoreFailedBroadcast(Exception e, String filename) {
        // The file name is substituted into the failure message, so a null name is replaced.
        if(filename == null){
            filename = "file";
        }
        String errorMsg;
        // A null exception, or one without a message, gets the generic text, for example when
        // restoreStopped reports an error with no details.
        if (e != null && e.getMessage() != null) {
            errorMsg = service.getString(R.string.unable_to_restore, filename, e.getMessage());
            CPLog.d(TAG, "Restore failed: " + e.getMessage(), e);
        } else {
            errorMsg = service.getString(R.string.RESTORE_FAILED);
            CPLog.d(TAG, "Restore failed");
        }
        service.getEventBroadcaster().sendServiceError(ServiceError.RESTORE_FAILED, errorMsg);
    }

    /**
     * Mark the given restore request as stopped.  This is separate from stopRestore() so
     * that we can call it to mark a node as stopped without actually cancelling a running restore job.
     */
    private void markFileAsStopped(RestoreRequestData restoreData, RestoreStopReason reason) {
        if (restoreData != null) {
            int newNodeState;
            // Stopped update requests always get state 7, whatever the reason. Others get 5 on
            // failure, or on cancel return to the state they had when queued.
            if (restoreData instanceof UpdateRequestData) {
                newNodeState = 7;
            } else if (reason == RestoreStopReason.FAILED) {
                newNodeState = 5;
            } else {
                newNodeState = restoreData.initialState;
            }
            CPLog.d(TAG, "Mark file as stopped, new state:" + newNodeState);
            QueryHelper.updateNodeState(service.getContentResolver(), restoreData.node, newNodeState);
        }
    }

    /**
     * Start a timer that runs as long as we are current attempting to restore a file.
     * Once the job is finished/stopped, we will kill the timer.
     */
    private synchronized void startTimer() {
        // Only one timer runs. It is stopped only when the queue runs dry or everything is
        // cancelled or failed.
        if (timer == null) {  // Only need one timer
            final long timerStart = System.currentTimeMillis();
            timer = LeakyTimer.startRepeatingTimer(WAIT_TIME, new Runnable() {
                @Override
                public void run() {
                    synchronized (PeerRestoreController.this) {
                        final CrashPlanApplication cpa = Utils.getCpa(service);
                        // Losing the network fails the current and all pending requests at once.
                        if (!cpa.isNetworkConnected()) {
                            failAllRestores(new Exception(cpa.getString(R.string.SERVER_UNAVAILABLE)));
                        } else if (currentRestoreJob == null) {
                            CPLog.d(TAG, "Timeout checker running, current state: NULL");
                        } else {
                        String filename = currentRestoreJob.restoreInfo.remoteFilePath.getName();
                            CPLog.d(TAG, "Timeout checker running: " + filename + " - " + currentRestoreJob.state);
                            final long elapsed = System.currentTimeMillis() - currentRestoreJob.getLastActionTime();
                            CPLog.d(TAG, "Elapsed: " + elapsed + ", timeout length: " + BLOCK_TIMEOUT_LENGTH);
                            // Two triggers: no job action for over 120 s, or a silent or missing peer
                            // session. Either one ends the current job and then always moves on to the
                            // next request.
                            if (elapsed > BLOCK_TIMEOUT_LENGTH || remoteDisconnectDetected(timerStart)) {
                                RestoreJob.RestoreState jobState = currentRestoreJob.state;
                                // Jobs still waiting or running are failed with a timeout message. A
                                // job waiting on its own cancel is treated as cancelled. A job already
                                // Failed only gets skipped past.
                                if (Utils.typedList(RestoreJob.RestoreState.Pending, RestoreJob.RestoreState.Starting, RestoreJob.RestoreState.InProgress).contains(jobState)) {
                                    CPLog.d(TAG, "Restore request timed out: " + filename);
                                    String errorMsg = cpa.getString(R.string.REQUEST_TIME_OUT);
                                    onCurrentRestoreFailed(new Exception(errorMsg));
                                } else if (currentRestoreJob.state == RestoreJob.RestoreState.CancelRequested) {
                                    CPLog.d(TAG, "Cancel request timed out: " + filename);
                                    currentRestoreJob.onCancelled();
                                }
                                // Ready for the next job
                                initNextRestoreJob();
                            }
                        }
                    }
                }
            }, WAIT_TIME);
        }
    }

    /**
     * Returns true when the peer has no session or has been silent too long. The baseline is the
     * later of the timer start and the session's last read time. For example, with the timer
     * started at T, a last read at T+10 s and now at T+45 s, the silence is 35 s, which exceeds 30
     * s and returns true. With no reads since the start, nothing can trigger during the first 30
     * s.
     */
    private boolean remoteDisconnectDetected(long startTime) {
        if (peer.getSession() == null) {
            // If the peer has no session, then that would indicate the peer has disconnected.
            // Do not attempt to restart from here since there's not much we can do anyways
            CPLog.d(TAG, "RemotePeer has no session, assume disconnect, timeout restore job");
            return true;
        }

        // The look back time is either the *start* of the timer, or the last time we received data (whichever is *latest*)
        long silentBaseline = startTime;
        if (peer.getSession().getLastReadTime() > startTime) {
            silentBaseline = peer.getSession().getLastReadTime();
        }

        long silentPeriod = System.currentTimeMillis() - silentBaseline;
        if (silentPeriod > ACTIVITY_TIMEOUT_LENGTH) {
            CPLog.d(TAG, "No connection activity in last "+silentPeriod+" ms, timeout restore job");
            return true;
        }
        return false;
    }

    private void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Determine path of the new file that is about to be restored.
     *
     * @return Path obj representing the new file's path
     * @throws CPException
     */
    private Path buildPathForRestoredFile(RestoreRequestData restoreRequest) throws CPException {
        Path path;
        // Update requests overwrite their saved local path. Other restores get a new file on
        // external storage.
        if (restoreRequest instanceof UpdateRequestData) {
            path = ((UpdateRequestData)restoreRequest).localSavedFilePath;
        } else {
            // The target location for a regular restore should *always* be external storage
            String pathString = Utils.buildPathForNewFile(restoreRequest.remoteFilePath.getName(), Utils.StorageLocation.REQUIRE_EXTERNAL);
            path = new Path(pathString, false);
        }
        return path;
    }



    private RestoreTool buildRestoreTool(RestoreRequestData request) throws CryptoException {
        // Ciphers are chosen per source device. A CryptoException here is caught in
        // initNextRestoreJob.
        BackupCiphers ciphers = CipherFactory.getCiphersAutomagic(service, request.node.deviceGuid);
        return new RestoreTool(request.remoteFilePath.getSafePath(), new BlockRestoreTool(), ciphers);
    }

    private RestoreRequestData getRequestForNode(UniqueNode node) {
        // Check if the restore is for the current file
        return ((currentRestoreJob != null && currentRestoreJob.restoreInfo.node.equals(node))
            ? currentRestoreJob.restoreInfo
            // Search queue for the right record...
            : getRequestFromQueueForNode(pendingRestoreRequests, node));
    }

    // Find the specific entry in a restore request queue for the given node
    private RestoreRequestData getRequestFromQueueForNode(Queue<RestoreRequestData> queue, UniqueNode node) {
        // Returns the first queued request whose node matches, or null.
        for (RestoreRequestData requestObj : queue) {
            if (requestObj.node.equals(node)) {
                return requestObj;
            }
        }
        return null;
    }

}
