/*
 * Serves the target side of manifest synchronization for a backup server, answering a peer's
 * requests and storing what it sends. Large requests (block manifest, file histories, transaction
 * log reconciliation) are only accepted here and queued as backup work; when the work runs,
 * confirmSync checks its sync timestamp again before anything is sent. Each path opens the
 * manifest through openAndConfirmManifest, closes it in a finally block, and passes unexpected
 * failures to logAndCloseWithManifestCheck. Bulk data goes out in batches sized from
 * replaceMsgSize, and the last batch of each stream carries a done flag so the receiver knows the
 * stream has ended.
 */
package com.renrilin.backup.manifest;

import com.renrilin.backup.BackupNotReadyCode;
import com.renrilin.backup.BackupServer;
import com.renrilin.crashplan.android.model.SecurityKeyType;
import com.renrilin.backup.event.backup.DataKeyChecksumFailedEvent;
import com.renrilin.backup.identity.BackupSourceIdentityProperties;
import com.renrilin.backup.manifest.transaction.ITransaction;
import com.renrilin.backup.manifest.transaction.IVersionReductionTransaction;
import com.renrilin.backup.manifest.transaction.VersionAdded;
import com.renrilin.backup.message.manifest.sync.BackupFileHistoriesMessage;
import com.renrilin.backup.message.manifest.sync.BlockManifestDataMessage;
import com.renrilin.backup.message.manifest.sync.GetBackupFileHistoriesMessage;
import com.renrilin.backup.message.manifest.sync.GetBlockManifestMessage;
import com.renrilin.backup.message.manifest.sync.MissingParentMessage;
import com.renrilin.backup.message.manifest.sync.MissingParentNotFoundMessage;
import com.renrilin.backup.message.manifest.sync.MissingParentNotFoundResponseMessage;
import com.renrilin.backup.message.manifest.sync.SyncBackupPathsMessage;
import com.renrilin.backup.message.manifest.sync.SyncManifestPropertiesMessage;
import com.renrilin.backup.message.manifest.sync.SyncTransactionLogMessage;
import com.renrilin.backup.message.manifest.sync.SyncTransactionLogResultMessage;
import com.renrilin.backup.queue.ABackupWork;
import com.renrilin.backup.retention.RetentionPolicy;
import com.renrilin.crypto.MD5Value;
import com.renrilin.io.IOIterator;
import com.renrilin.io.path.FileId;
import com.renrilin.io.path.SecurePathSet;
import com.renrilin.messaging.MessageException;
import com.renrilin.utils.MathUtils;
import com.renrilin.utils.Stopwatch;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class ServerSyncHandler extends SyncHandler<BackupServer>
{
    private static final Logger log = Logger.getLogger(ServerSyncHandler.class.getName());

    /**
     * Default byte budget for one outgoing batch (128 KiB); it is divided by per-record sizes to
     * get record counts per message.
     */
    private static final int REPLACE_MSG_SIZE = 131072;

    /**
     * Batch budget used by sendBlockManifest, sendBackupFiles and the rollback batch size; it is
     * used as a divisor, so it should stay at least as large as one record.
     */
    private int replaceMsgSize = REPLACE_MSG_SIZE;

    public ServerSyncHandler(BackupServer backupEntity)
    {
        super(backupEntity);
    }

    @Override
    protected ServerManifestManager mgr()
    {
        return backupEntity.getManifestMgr();
    }

    /**
     * Lets callers change the batch budget. The new value applies to batches computed after the
     * call.
     */
    public void setReplaceMsgSize(int replaceMsgSize)
    {
        this.replaceMsgSize = replaceMsgSize;
    }

    /**
     * Only accepts the request here: it refreshes the validate time and queues the real send on
     * the backup manager's replace queue, so the message thread is not tied up streaming the
     * archive. The record number is captured for resuming a partial transfer.
     */
    public void receiveMessage(final GetBlockManifestMessage message)
    {
        if (confirmMessage(message))
        {
            backupEntity.setValidateTime();

            final long recordNumber = message.getRecordNumber();
            ABackupWork work = new ABackupWork("GetBlockManifest", backupEntity)
            {
                @Override
                public void performWork()
                {
                    performGetBlockManifest(message.getSyncTimestamp(), recordNumber);
                }
            };
            backupEntity.getBackupManager().enqueueReplaceWork(work);
        }
    }

    /**
     * Runs on the replace queue. It skips the work if the sync it was queued for is no longer
     * current.
     */
    private void performGetBlockManifest(long syncTimestamp, long recordNumber)
    {
        if (confirmSync("performGetBlockManifest", syncTimestamp))
        {
            try
            {
                backupEntity.setValidateTime();

                // The site-local setting is reset only if this call set it, so a state that was
                // already in place is left as it was.
                boolean siteLocal = setSiteLocalIfAppropriate();
                try
                {
                    sendBlockManifest(recordNumber);
                }
                finally
                {
                    if (siteLocal)
                    {
                        resetSiteLocalIfAppropriate();
                    }
                }
            }
            catch (SyncStopped ss)
            {
                log.info(msg("SyncStoppedException while sending block manifest."));
            }
            catch (Throwable t)
            {
                logAndCloseWithManifestCheck("Exception receiving get block manifest!", t);
            }
        }
    }

    /**
     * Streams the block archive's source block records in order, starting at resumeRecordNumber.
     * Each batch holds at most replaceMsgSize/34 records and goes out as a
     * BlockManifestDataMessage with its first record number and the total, so the peer can show
     * progress and resume.
     */
    private void sendBlockManifest(long resumeRecordNumber) throws IOException, MessageException
    {
        backupEntity.setValidateTime();
        Manifest manifest = openAndConfirmManifest();
        if (manifest != null)
        {
            try
            {
                Stopwatch st = new Stopwatch();
                DecimalFormat per = new DecimalFormat("0.0%");

                log.info(msg("Sending block manifest...resumeRecordNumber=" + resumeRecordNumber));

                IBlockArchive blockArchive = manifest.getBlockArchive();

                // If we are starting from the beginning, then verify pointers
                if (resumeRecordNumber == 0 && blockArchive instanceof MultiBlockArchive)
                {
                    ((MultiBlockArchive)blockArchive).verifyPointers(control);
                }

                // Both values are read once, so a batch size or done flag computed later refers to
                // the archive as it stood at the start.
                long lastBlockNum = blockArchive.getLastBlockNum();
                long totalNumRecords = blockArchive.getNumRecords();
                long start = 0;
                if (resumeRecordNumber > 0)
                    start = resumeRecordNumber;

                // number of block records per message
                int num = replaceMsgSize / 34;

                // Example with 10000 records starting at 0: the batches start at 0, 3855 and 7710,
                // and the last one shrinks to 2290 records and is sent with done=true.
                while (start < totalNumRecords)
                {
                    // Gives the sync control a chance to halt the transfer between batches, before
                    // more archive data is read.
                    control.check();

                    long startTs = System.currentTimeMillis();
                    // This shrinks only the final batch. num stays reduced, but the loop ends
                    // right after that batch.
                    if (num + start > totalNumRecords)
                        num = (int)(totalNumRecords - start);

                    long firstRecordNum = start;
                    byte[] data = blockArchive.getSourceBlocks(start, num);
                    start += num;

                    boolean done;
                    if (start >= totalNumRecords)
                        done = true;
                    else
                        done = false;

                    log.info(msg("Sending batch of blocks - read(ms)=" + (System.currentTimeMillis() - startTs) + ", first=" + firstRecordNum +
                                 ", total=" + totalNumRecords + " (" + per.format(MathUtils.getRatio(firstRecordNum, totalNumRecords)) + ")" +
                                 ", data.length=" + data.length + ", done=" + done + ", " + backupEntity.getSession()));

                    sendMessage(new BlockManifestDataMessage(timestamp, data, lastBlockNum, done, firstRecordNum, totalNumRecords));
                    if (done)
                    {
                        break;
                    }
                }
                // An empty archive never enters the loop. Without this single empty done message
                // the peer would wait forever for a final batch.
                if (totalNumRecords == 0)
                {
                    // Send a message so the other side doesn't hang.
                    sendMessage(new BlockManifestDataMessage(timestamp, new byte[0], lastBlockNum, true, 0, 0));
                }
                log.info(msg("DONE sending block manifest - time(ms)=" + st.stop() + ", totalNumRecords=" + totalNumRecords + ", lastBlockNum=" + lastBlockNum));
            }
            catch (SyncStopped ss)
            {
                log.info(msg("sendBlockManifest: STOPPED"));
            }
            catch (BlockManifestRuntimeException e)
            {
                log.warn(msg("sendBlockManifest(): BlockManifestRuntimeException! Sending maintenance required and enqueueing! " + e));
                maintain();
            }
            finally
            {
                // The manifest is closed on every exit path, including stop and maintenance.
                mgr().closeManifest(manifest);
            }
        }
    }

    /**
     * Reports MANIFEST_MAINTENANCE as the not-ready reason before requesting maintenance, so the
     * state is visible while maintenance is pending.
     */
    private void maintain()
    {
        BackupServer source = backupEntity;
        source.backupNotReady(BackupNotReadyCode.MANIFEST_MAINTENANCE);
        source.maintainArchive(true);
    }

    /**
     * Reads the stored data key checksum, compares it with the one in the incoming identity
     * properties, and stores the incoming properties only when validatePrivateKey accepts them.
     */
    public void receiveMessage(final SyncManifestPropertiesMessage message)
    {
        if (confirmMessage(message))
        {
            Manifest manifest = openAndConfirmManifest();
            if (manifest != null)
            {
                BackupSourceIdentityProperties srcProps = message.getProperties();
                try
                {
                    MD5Value serverPrivateKeyChecksum;
                    try
                    {
                        BackupServerProperties sp = mgr().getServerProperties();
                        serverPrivateKeyChecksum = sp.getDataKeyChecksum();
                    }
                    finally
                    {
                        // always close the manifest *BEFORE* potentially deleting it
                        mgr().closeManifest(manifest);
                    }

                    boolean ok = validatePrivateKey(srcProps, serverPrivateKeyChecksum);
                    if (ok)
                    {
                        // Fetches the server properties again rather than keeping a reference from
                        // the closed manifest, then persists them.
                        mgr().getServerProperties().setFromBackupSourceIdentityProperties(srcProps).store();
                    }
                }
                catch (Throwable t)
                {
                    logAndCloseWithManifestCheck("SyncProperties: Exception receiving sync properties on target side!", t);
                }
            }
        }
    }

    /**
     * Accepts the properties when either checksum is missing, since then there is nothing to
     * compare. On a real mismatch it soft-deletes the archive with OLDKEY, raises
     * DataKeyChecksumFailedEvent with the manifest path, and returns false so the caller does not
     * store the properties.
     */
    private boolean validatePrivateKey(BackupSourceIdentityProperties srcProps, MD5Value serverPrivateKeyChecksum)
    {
        try
        {
            if (serverPrivateKeyChecksum == null)
            {
                log.info(msg("SyncProperties: Missing *server* private key checksum, skipping validation. srcProps=" + srcProps));
                return true;
            }

            MD5Value clientPrivateKeyChecksum = srcProps.getDataKeyChecksum();
            if (clientPrivateKeyChecksum == null)
            {
                log.info(msg("SyncProperties: Missing *client* private key checksum, skipping validation. srcProps=" + srcProps));
                return true;
            }

            boolean match = clientPrivateKeyChecksum.equals(serverPrivateKeyChecksum);
            if (match)
            {
                log.info(msg("SyncProperties: private key checksums *MATCH*. srcProps=" + srcProps + ", serverPrivateKeyChecksum=" + serverPrivateKeyChecksum));
                return true;
            }
            else
            {
                SecurityKeyType keyType = srcProps.getSecurityKeyType();
                boolean customKey = keyType.equals(SecurityKeyType.CustomKey);
                // A mismatch under a CustomKey is logged at INFO and any other key type at WARN;
                // the delete and the event happen for every key type.
                Level level = customKey ? Level.INFO : Level.WARN;

                log.log(level, msg("SyncProperties: private key checksums *DON'T MATCH*! Soft deleting archive! keyType=" + keyType + ", srcProps=" + srcProps + ", serverPrivateKeyChecksum=" + serverPrivateKeyChecksum));

                mgr().delete(SoftDeleteCode.OLDKEY);

                String manifestPath = mgr().getManifestPath();
                backupEntity.sendEvent(new DataKeyChecksumFailedEvent(backupEntity, manifestPath));
                return false;
            }
        }
        catch (Throwable t)
        {
            logAndCloseWithManifestCheck("SyncProperties: Exception receiving sync properties on target side!", t);
        }
        // Reached only after an exception has been passed to logAndCloseWithManifestCheck.
        return true;
    }

    /**
     * Queues transaction log reconciliation on the backup queue, not the replace queue. The
     * checksum of the peer's last transaction is captured for the queued work.
     */
    public void receiveMessage(final SyncTransactionLogMessage message)
    {
        if (confirmMessage(message))
        {
            backupEntity.setValidateTime();

            final MD5Value lastSourceTxChecksum = message.getLastTxChecksum();
            ABackupWork work = new ABackupWork("SyncTransactionLogOnTarget", backupEntity)
            {
                @Override
                public int getPriority()
                {
                    // Overrides the work item's priority on the backup queue with a fixed value of
                    // 100.
                    return 100;
                }

                @Override
                public void performWork()
                {
                    performSyncTransactionLogOnTarget(message.getSyncTimestamp(), lastSourceTxChecksum);
                }
            };
            backupEntity.getBackupManager().enqueueBackupWork(work);
        }
    }

    /**
     * The source sent a recent 'last tx checksum' so check for the latest phase of the source's tl in my tl. If found, send back the remaining
     * transactions. If not found, (tx log is completely invalid), then mark the tx log as validated and send back no transactions.
     */
    private void performSyncTransactionLogOnTarget(long syncTimestamp, MD5Value lastSourceTxChecksum)
    {
        if (confirmSync("performSyncTransactionLogOnTarget", syncTimestamp))
        {
            Manifest manifest = openAndConfirmManifest();
            if (manifest != null)
            {
                try
                {
                    // Logged at debug level to trace the received checksum before the search.
                    log.debug(msg("TX-SERVER: tx log is invalid...received lastSourceTxChecksum=" + lastSourceTxChecksum));

                    TransactionLog txLog = manifest.getTxLog();
                    ITransaction matchTx = txLog.getMatchingTransaction(lastSourceTxChecksum);
                    log.debug(msg("TX-SERVER: matchTx=" + matchTx));
                    if (matchTx != null)
                    {
                        // Roll back the tx log to the matching transaction
                        int batchSize = replaceMsgSize / 53;

                        // !!!!!!!!!
                        // Synchronize and enforce locking order of manifest then tl
                        // !!!!!!!!!
                        synchronized (manifest)
                        {
                            log.debug(msg("TX-SERVER: FOUND MATCH; Rolling back...batchSize=" + batchSize + ", txLog=" + txLog));
                            TargetRollbackHandler rollbackHandler = new TargetRollbackHandler(manifest);
                            // Every transaction after the match is handed to the handler in
                            // batches. The handler undoes VersionAdded entries in the manifest and
                            // sends every batch back to the peer.
                            txLog.rollbackTransactionsAfterTxChecksum(matchTx.getTxChecksum(), rollbackHandler, batchSize);
                        }

                        // At the finest log level, the transaction log after the rollback is
                        // dumped to a CSV file for inspection.
                        if (finest())
                        {
                            log.trace(msg("TX-SERVER: FOUND MATCH; Dumping tl *after rollback*"));
                            txLog.dumpTL(dumpName(".rollback.csv"));
                        }
                    }
                    else
                    {
                        // No common point exists, so nothing can be rolled back. The log is
                        // accepted as it is and a single done result is returned with the checksum
                        // of the last transaction, or null if the log is empty.
                        ITransaction lastTx = txLog.getLastTransaction();
                        log.info(msg("TX-SERVER: NO MATCH; marking as validated & sending response. lastTx=" + lastTx));
                        markAsValidated(manifest);
                        MD5Value value = (lastTx != null ? lastTx.getTxChecksum() : null);
                        sendMessage(new SyncTransactionLogResultMessage(timestamp, value, null, null, null, true));
                    }
                }
                catch (SyncStopped ss)
                {
                    log.info(msg("TX-SERVER: STOPPED"));
                }
                catch (Throwable t)
                {
                    logAndCloseWithManifestCheck("TX-SERVER: Exception performing sync on target side!", t);
                }
                finally
                {
                    mgr().closeManifest(manifest);
                }
            }
        }
    }

    /**
     * Adds the missing parent entries the peer supplied to the manifest. Failures go through the
     * usual close-with-check path.
     */
    public void receiveMessage(final MissingParentMessage message)
    {
        if (confirmMessage(message))
        {
            Manifest manifest = openAndConfirmManifest();
            if (manifest != null)
            {
                try
                {
                    log.info(msg("TX-SERVER: MissingParentMessage: Adding missing parents"));
                    List<Manifest.MissingParentItem> missingParents = message.getMissingParentItems();
                    manifest.addMissingParents(missingParents);
                }
                catch (Throwable t)
                {
                    logAndCloseWithManifestCheck("Exception receiving missing parent msg!", t);
                }
                finally
                {
                    mgr().closeManifest(manifest);
                }
            }
        }
    }

    /**
     * The peer could not find a parent, so this looks up the child's current secure version and
     * sends its backup file back. If the child has no version, no response is sent.
     */
    public void receiveMessage(final MissingParentNotFoundMessage message)
    {
        if (confirmMessage(message))
        {
            Manifest manifest = openAndConfirmManifest();
            if (manifest != null)
            {
                try
                {
                    FileId childFileId = message.getChildFileId();
                    log.info(msg("TX-SERVER: MissingParentNotFoundMessage: providing missing child - childFileId=" + childFileId));

                    SecureFileVersion secureVersion = manifest.getFileManifest().getSecureBackupFileVersion(childFileId);
                    if (secureVersion != null)
                    {
                        sendMessage(new MissingParentNotFoundResponseMessage(message.getSyncTimestamp(), secureVersion.getBackupFile()));
                    }
                }
                catch (Throwable t)
                {
                    logAndCloseWithManifestCheck("Exception receiving missing parent not found msg!", t);
                }
                finally
                {
                    mgr().closeManifest(manifest);
                }
            }
        }
    }

    /**
     * Stores the peer's backup path sets and retention policy, then records their last-modified
     * sum. Because the sum is stored last, a failure in either save leaves the previous sum in
     * place.
     */
    public void receiveMessage(SyncBackupPathsMessage message)
    {
        if (confirmMessage(message))
        {
            try
            {
                backupEntity.setValidateTime();

                Long lastModifiedSum = message.getLastModifiedSum();
                Collection<SecurePathSet> securePathSets = message.getBackupPaths();
                RetentionPolicy retentionPolicy = message.getRetentionPolicy();
                log.debug(msg("SyncBackupPathsMessage: lastModifiedSum=" + lastModifiedSum + ", securePathSets=" + securePathSets + ", retentionPolicy=" +
                              retentionPolicy));

                mgr().saveSecurePathSets(securePathSets);
                mgr().saveRemoteRetentionPolicy(retentionPolicy);
                mgr().getProperties().setBackupPathsLastModifiedSum(lastModifiedSum).store();
                log.info(msg("TARGET: Backup paths have been synchronized. lastModifiedSum=" + lastModifiedSum));
            }
            catch (Throwable t)
            {
                logAndCloseWithManifestCheck("Exception receiving sync backup paths!", t);
            }
        }
    }

    /**
     * Queues a manifest replacement transfer on the replace queue. The file manifest entry number
     * is captured so an interrupted transfer can resume.
     */
    public void receiveMessage(final GetBackupFileHistoriesMessage message)
    {
        if (confirmMessage(message))
        {
            backupEntity.setValidateTime();

            final int fmfEntryNumber = message.getFmfEntryNumber();
            ABackupWork work = new ABackupWork("GetBackupFileHistories", backupEntity)
            {
                @Override
                public void performWork()
                {
                    performGetBackupFileHistories(message.getSyncTimestamp(), fmfEntryNumber);
                }
            };
            backupEntity.getBackupManager().enqueueReplaceWork(work);
        }
    }

    private void performGetBackupFileHistories(long syncTimestamp, int fmfEntryNumber)
    {
        if (confirmSync("performGetBackupFileHistories", syncTimestamp))
        {
            try
            {
                backupEntity.setValidateTime();

                // Clears the validity flags for the block manifest, transaction log, properties
                // and paths before the replacement starts sending.
                bmfValid = false;
                txValid = false;
                propsValid = false;
                pathsValid = false;

                if (fmfEntryNumber > 0)
                {
                    log.info(msg("RESUMING replace manifest received...fmfEntryNumber=" + fmfEntryNumber));
                }
                else
                {
                    log.info(msg("REPLACE MANIFEST received...fmfEntryNumber=" + fmfEntryNumber));
                }

                // Same site-local set and reset pairing as the block manifest transfer.
                boolean siteLocal = setSiteLocalIfAppropriate();
                try
                {
                    sendBackupFiles(fmfEntryNumber);
                } finally
                {
                    if (siteLocal)
                    {
                        resetSiteLocalIfAppropriate();
                    }
                }
            }
            catch (Throwable t)
            {
                logAndCloseWithManifestCheck("Exception handling get backup file histories request!", t);
            }
        }
    }

    /**
     * Walks every file manifest entry in order and sends each one as a serialized
     * BackupFileHistory, grouped into BackupFileHistoriesMessage batches. It always ends with a
     * done message that holds whatever remains, possibly nothing.
     */
    private void sendBackupFiles(final int resumeEntryNum) throws IOException, MessageException
    {
        backupEntity.setValidateTime();
        Manifest manifest = openAndConfirmManifest();
        if (manifest != null)
        {
            try
            {
                Stopwatch st = new Stopwatch();
                DecimalFormat per = new DecimalFormat("0.0%");

                FileManifest fileManifest = manifest.getFileManifest();

                int numSavedFiles = fileManifest.getNumSavedFiles();

                // The total data size is used only in the log line. Batching is driven by
                // serialized bytes, and progress by entry counts.
                long fmfLen = fileManifest.getDataSize();
                long lenSent = 0;
                long batchLen = 0;
                int startEntryNum = 0;
                try
                {
                    if (resumeEntryNum > 0)
                    {
                        startEntryNum = resumeEntryNum;
                    }

                    log.info(msg("sendBackupFiles: Sending backup files and histories...startEntryNum=" + startEntryNum + ", fmfLen=" + fmfLen));
                    Collection<byte[]> backupFileHistories = new ArrayList<byte[]>(1000);

                    long batchStartTs = System.currentTimeMillis();
                    // Starts at -1 so the first entry gets number 0. Removed entries count too,
                    // which keeps numbering stable for resumes.
                    int entryNumber = -1;
                    IOIterator<FileManifest.FileManifestEntry> iter = fileManifest.fileManifestEntryIterator(true);

                    while (iter.hasNext())
                    {
                        control.check();

                        FileManifest.FileManifestEntry entry = iter.next();
                        entryNumber++;

                        // On resume, entries before the requested number are read but not sent.
                        // For example, resuming at 5000 skips entries 0 through 4999.
                        if (entryNumber < startEntryNum)
                        {
                            continue;
                        }

                        FileHistory fileHistory = null;
                        if (!entry.isRemoved())
                        {
                            try
                            {
                                fileHistory = fileManifest.getFileHistory(entry.getFileHistoryPointer());

                                // A history without a last version is removed from the manifest,
                                // and the backed-up file count drops only if the removal
                                // succeeded. The entry is still sent, with a null history.
                                if(fileHistory.getLastVersionData() == null)
                                {
                                    // No last version, skip it
                                    log.warn(msg("sendBackupFiles: BackupFile doesn't have a last version, Remove and skip... " + entry));
                                    //Remove the file from the manifest
                                    if (fileManifest.removeSecureBackupFile(entry.getFileId()))
                                    {
                                        mgr().getStats().adjustNumFilesBackedUp(-1);
                                    }
                                    fileHistory = null;
                                }
                            }
                            catch (FileManifest.FileManifestEntryRemovedException ignore)
                            {
                                log.warn(msg("sendBackupFiles: Bad FMF entry was removed while verifying, already truncated - entry=" + entry));
                                fileHistory = null;
                            }
                        }
                        else if (log.isTraceEnabled())
                        {
                            log.trace(msg("sendBackupFiles: Entry is removed. " + entry));
                        }

                        // Removed and unreadable entries still produce a record, built from the
                        // entry's secure file version with a null history.
                        byte[] bytes = new BackupFileHistory(entry.getSecureFileVersion().getBackupFile(), fileHistory).toBytes();

                        batchLen += bytes.length;
                        backupFileHistories.add(bytes);

                        // The batch goes out once it reaches the budget, so one message can exceed
                        // replaceMsgSize by up to one entry's bytes.
                        if ((batchLen >= replaceMsgSize))
                        {
                            lenSent += batchLen;

                            log.info(msg("Sending batch of files/histories - read(ms)=" + (System.currentTimeMillis() - batchStartTs) + ", entryNumber=" + entryNumber + ", numSavedFiles=" + numSavedFiles + " (" + per.format(MathUtils.getRatio((entryNumber + 1), numSavedFiles)) + ")" + ", batchLen=" + batchLen + ", lenSent=" + lenSent));
                            // entryNumber is the last entry in this batch, and the peer can pass
                            // it back as a resume point.
                            sendMessage(new BackupFileHistoriesMessage(timestamp, backupFileHistories, entryNumber, numSavedFiles, false));

                            // A new list is allocated rather than cleared, so the collection just
                            // handed to the message is not reused.
                            backupFileHistories = new ArrayList<byte[]>(1000);
                            batchLen = 0;

                            batchStartTs = System.currentTimeMillis();
                        }
                    }

                    // completed successfully, so turn off the replace manifest flag
                    mgr().getServerProperties().setReplaceManifest(false).store();

                    // Don't wait for the target to pick up the replace manifest message, mark as validated now.
                    markAsValidated(manifest);

                    // Adds the leftover bytes of the unsent partial batch to the total before the
                    // final send.
                    lenSent += batchLen;

                    log.info(msg("Sending FINAL batch of files/histories - time(ms)=" + st.stop() + ", entryNumber=" + entryNumber + ", numSavedFiles=" + numSavedFiles + ", batchLen=" + batchLen + ", lenSent=" + lenSent + ", fileManifest=" + fileManifest));
                    sendMessage(new BackupFileHistoriesMessage(timestamp, backupFileHistories, entryNumber, numSavedFiles, true));
                }
                catch (FileManifest.CorruptFileManifestException e)
                {
                    log.warn(msg("sendBackupFiles:CorruptFileManifestException! Sending maintenance required and enqueueing! " + e));
                    maintain();
                }
            }
            catch (SyncStopped ss)
            {
                log.info(msg("sendBackupFiles: STOPPED"));
            }
            finally
            {
                mgr().closeManifest(manifest);
            }
        }
    }

    /**
     * Rolls back the 'version added' transactions found after the matching point and sends each batch of transactions back to the source.
     */
    private final class TargetRollbackHandler implements TransactionLog.IRollbackHandler
    {
        /**
         * Counters persist across rollback calls on the same instance, so the final log line and
         * the done check cover the whole rollback, not just the last batch.
         */
        private long count;
        private long numRolledBack;
        /**
         * Counts transactions that were not undone here and that the peer still has to apply.
         */
        private long numSourceTransactionsToApply;
        private long numTransactions;

        private final Manifest manifest;

        public TargetRollbackHandler(Manifest manifest)
        {
            this.manifest = manifest;
        }

        @Override
        public void init(long numToRollback) throws Exception
        {
            numTransactions = numToRollback;
            log.info(msg("TX-SERVER: FOUND MATCH; START Rolling back. numTransactions=" + numTransactions));
        }

        @Override
        public void rollback(List<ITransaction> transactions, boolean done) throws Exception
        {
            log.debug(msg("TX-SERVER: FOUND MATCH; Rolling back batch..." + count + "/" + numTransactions + ", #transactions=" + transactions.size() + ", " + this));
            boolean needPathSetAndRetentionPolicy = false;
            for (ITransaction tx : transactions)
            {
                control.check();
                if (tx instanceof VersionAdded)
                {
                    manifest.rollbackVersion(tx.getFileId(), tx.getTimestamp());
                    numRolledBack++;
                }
                else
                {
                    // We send back all of these even though we didn't really roll it back.
                    numSourceTransactionsToApply++;
                    if (tx instanceof IVersionReductionTransaction)
                    {
                        // A version reduction needs the server's path sets and remote retention
                        // policy, so both are attached to this batch's message.
                        needPathSetAndRetentionPolicy = true;
                    }
                }
                count++;
            }
            Collection<SecurePathSet> securePathSets = null;
            RetentionPolicy retentionPolicy = null;
            if (needPathSetAndRetentionPolicy)
            {
                securePathSets = mgr().getSecurePathSets();
                retentionPolicy = mgr().getRemoteRetentionPolicy();
            }
            // The manifest counts as synced only when the last batch is reached and no transaction
            // in any batch was left for the peer.
            if (done && numSourceTransactionsToApply == 0)
            {
                // If we're done and the source has no transactions to apply, then we're synced!
                markAsValidated(manifest);
            }
            // The checksum is null because the transactions themselves carry the result. The done
            // flag tells the peer this was the last batch.
            sendMessage(new SyncTransactionLogResultMessage(timestamp, (MD5Value)null, transactions, securePathSets, retentionPolicy, done));
            if (done)
            {
                log.info(msg("TX-SERVER: FOUND MATCH; DONE Rolling back. numTransactions=" + numTransactions +
                             ", numRolledBack=" + numRolledBack +
                             ", numSourceTransactionsToApply=" + numSourceTransactionsToApply));
            }
        }
    }
}
