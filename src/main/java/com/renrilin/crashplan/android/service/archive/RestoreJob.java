/*
 * Drives one file restore as a small state machine. A job is created Pending, initializing its
 * RestoreTool, and should be in Starting when onStarted switches it to InProgress; each
 * onNewBackupData call then decodes one block through the RestoreTool and appends it to the output
 * channel. onFinished closes the output, checks the MD5 if asked and renames the temporary file
 * into place, while onCancelRequested and onFailed close and delete the temporary file instead.
 * lastActionTime is refreshed on construction, start, each accepted block and a cancel request.
 */
package com.renrilin.crashplan.android.service.archive;

import com.renrilin.backup.handler.RestoreTool;
import com.renrilin.backup.save.BackupData;
import com.renrilin.crashplan.android.util.CPException;
import com.renrilin.crashplan.android.util.CPLog;
import com.renrilin.crypto.CryptoException;
import com.renrilin.crypto.MD5Value;
import com.renrilin.io.path.Path;
import com.twmacinta.util.MD5;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.WritableByteChannel;

/*
 * Tracks the state of a single file restore, writing the restored blocks to a temporary file
 * that is moved to its final location once the restore has finished.
 */
class RestoreJob {
    enum RestoreState {
        Pending, Starting, InProgress, Finished, CancelRequested, Cancelled, Failed;
    }

    final String TAG = this.getClass().getSimpleName();
    RestoreState state = RestoreState.Pending;
    final RestoreRequestData restoreInfo;
    final RestoreTool restoreTool;
    File restoreTempFile;
    WritableByteChannel outputChannel;
    /**
     * Count of blocks accepted so far, checked against totalBlocksForFile before each write.
     */
    int blocksReceived;
    private int totalBlocksForFile;
    /**
     * Bytes actually written to outputChannel, summed from the return value of each write.
     */
    long bytesWritten;
    private MD5Value sourceChecksum;
    long lastActionTime;
    private boolean verifyFileChecksum;

    RestoreJob(RestoreRequestData restoreInfo, RestoreTool restoreTool) {
        this.restoreInfo = restoreInfo;
        this.restoreTool = restoreTool;
        this.restoreTool.init();
        updateLastActionTime();
    }


    /**
     * A null job is inactive; Pending, Starting, InProgress and CancelRequested count as active,
     * while Finished, Cancelled and Failed do not.
     */
    static boolean isActive(RestoreJob restoreJob) {
        boolean activeJob = false;
        if (restoreJob != null) {
            switch (restoreJob.state) {
                case Pending:
                    activeJob = true;
                    break;
                case Starting:
                    activeJob = true;
                    break;
                case InProgress:
                    activeJob = true;
                    break;
                case CancelRequested:
                    activeJob = true;
                    break;
                default:
                    break;
            }
        }
        return activeJob;
    }

    void onStarted(File tempFile, OutputStream output, int totalBlocks,
            MD5Value sourceChecksum, boolean verifyFileChecksum)
            throws IOException {
        if (state != RestoreState.Starting) {
            // Only logged; a job started from another state is not rejected.
            CPLog.d(TAG, "RestoreJobs cannot be reused!");
        }

        restoreTempFile = tempFile;
        // Wraps the stream so each block's ByteBuffer can be written directly; closing the channel
        // later also closes this stream.
        outputChannel = Channels.newChannel(output);
        totalBlocksForFile = totalBlocks;
        this.sourceChecksum = sourceChecksum;
        this.verifyFileChecksum = verifyFileChecksum;
        state = RestoreState.InProgress;
        updateLastActionTime();
    }

    /**
     * Returns the fraction of blocks received, so the third of four blocks gives 0.75. Data
     * arriving after a cancel or failure is dropped with a return of 0, and any other state
     * besides InProgress throws.
     */
    float onNewBackupData(BackupData backupData, RestoreTool.RestoreBlockHandler devHandler,
            boolean checksumOutputFiles)
            throws CPException, IOException, RestoreTool.BlockChecksumFailedException, CryptoException {
        CPLog.d(TAG, "Receiving new backup data: " + backupData);

        if (state == RestoreState.CancelRequested || state == RestoreState.Cancelled || state == RestoreState
                .Failed) {
            CPLog.w(TAG,
                    "RestoreJob is failed or cancelled or in the process"
                            + " of being cancelled; ignoring received data");
            return 0;
        }

        if (state == RestoreState.InProgress) {

            // restoring the block throws if its checksum doesn't match
            ByteBuffer buffer = restoreTool.restoreBackupData(backupData, devHandler, checksumOutputFiles);
            // The block is decoded before this count check, so a surplus block still passes
            // through the restore tool before the exception; with totalBlocks of 0 the very first
            // block throws.
            if (blocksReceived >= totalBlocksForFile) {
                throw new CPException(new Exception("Too many blocks sent for this file!"));
            }
            blocksReceived++;
            bytesWritten += outputChannel.write(buffer);
            updateLastActionTime();
            return (float) blocksReceived / (float) totalBlocksForFile;
        }

        throw new CPException(
                new Exception("Current state is not 'InProgress': cannot add more backup blocks"));
    }


    /**
     * Closes the output, optionally verifies the checksum and moves the temporary file to saveAsPath.
     */
    void onFinished(Path saveAsPath) throws IOException, CPException {
        // Closed first so all written data is in the temporary file before the checksum is
        // compared and the file is renamed.
        ensureOutputChannelClosure();
        MD5Value restoredMD5 = restoreTool.getFileMd5();
        if (verifyFileChecksum) {
            if (!MD5.hashesEqual(restoredMD5.array(), sourceChecksum.array())) {
                CPLog.wtf(TAG, "Source checksum and checksum of saved file do not match!");
                cleanUpTempFile();
                throw new CPException(new Exception("Source checksum and checksum of saved file do not match!"));
            } else {
                CPLog.d(TAG, "Source checksum matches checksum of saved file: " + restoreTempFile);
            }
        }
        // Any existing file at the target is deleted first so it does not stand in the way of
        // renameTo.
        new File(saveAsPath.getSafePath()).delete();
        // When the rename fails, the temporary file stays where it is and state is not set to
        // Finished.
        if (!restoreTempFile.renameTo(new File(saveAsPath.getSafePath()))) {
            throw new IOException("Could not move restored file to: " + saveAsPath);
        }
        state = RestoreState.Finished;
        CPLog.d(TAG, "Successfully restored file to: " + saveAsPath);
    }

    /**
     * The state is set first so that blocks arriving afterwards are ignored by onNewBackupData.
     */
    void onCancelRequested() {
        state = RestoreState.CancelRequested;
        ensureOutputChannelClosure();
        cleanUpTempFile();
        updateLastActionTime();
    }

    /**
     * Only records the final state; the output and temporary file are cleaned up by
     * onCancelRequested, not here.
     */
    void onCancelled() {
        state = RestoreState.Cancelled;
    }

    void onFailed() {
        state = RestoreState.Failed;
        ensureOutputChannelClosure();
        cleanUpTempFile();
    }

    /**
     * Does nothing until onStarted has set the temporary file.
     */
    private void cleanUpTempFile() {
        if (restoreTempFile != null) {
            restoreTempFile.delete();
        }
    }

    /**
     * A close error is logged rather than thrown, and the channel is dropped either way, so any
     * later call does nothing.
     */
    private void ensureOutputChannelClosure() {
        if (outputChannel != null && outputChannel.isOpen()) {
            try {
                outputChannel.close();
            } catch (IOException e) {
                String errmsg = "IO ERROR WHEN TRYING TO CLOSE FILE ?! " + restoreTempFile.getAbsolutePath();
                CPLog.wtf(TAG, errmsg, e);
            } finally {
                // let go of the channel even if closing it failed
                outputChannel = null;
            }
        }
    }

    public MD5Value getSourceStrongChecksum() {
        return sourceChecksum;
    }

    public int getTotalBlocksForFile() {
        return totalBlocksForFile;
    }

    public long getLastActionTime() {
        return lastActionTime;
    }

    /**
     * Uses wall-clock milliseconds.
     */
    public void updateLastActionTime() {
        lastActionTime = System.currentTimeMillis();
    }

}
