/*
 * Brings a backup client's local manifest into line with the server's, one message exchange at a
 * time. performNextStep works through four inherited validity flags in a fixed order: transaction
 * log, block manifest, backup paths, then properties. When all four are valid, it closes the
 * handler and asks the client to revalidate. Each step either sends a request and waits for the
 * matching receiveMessage overload, which sets its flag and calls performNextStep again, or marks
 * itself valid at once and moves on. Transaction log results are applied on a background work
 * queue that exists between open and close. Partial block-manifest and file-history transfers save
 * resume points in the client properties, so an interrupted transfer can continue.
 */
package com.renrilin.backup.manifest;

import com.renrilin.backup.BackupClient;
import com.renrilin.backup.config.BackupPathsConfig;
import com.renrilin.backup.config.BackupSetConfig;
import com.renrilin.backup.event.backup.BackupStatsChangedEvent;
import com.renrilin.backup.identity.BackupSourceIdentityProperties;
import com.renrilin.backup.manifest.transaction.FileRemoved;
import com.renrilin.backup.manifest.transaction.FileTruncated;
import com.renrilin.backup.manifest.transaction.ITransaction;
import com.renrilin.backup.manifest.transaction.VersionAdded;
import com.renrilin.backup.manifest.transaction.VersionRemoved;
import com.renrilin.backup.message.manifest.sync.BackupFileHistoriesMessage;
import com.renrilin.backup.message.manifest.sync.BlockManifestDataMessage;
import com.renrilin.backup.message.manifest.sync.GetBackupFileHistoriesMessage;
import com.renrilin.backup.message.manifest.sync.GetBlockManifestMessage;
import com.renrilin.backup.message.manifest.sync.MissingParentMessage;
import com.renrilin.backup.message.manifest.sync.MissingParentNotFoundResponseMessage;
import com.renrilin.backup.message.manifest.sync.SyncBackupPathsMessage;
import com.renrilin.backup.message.manifest.sync.SyncManifestPropertiesMessage;
import com.renrilin.backup.message.manifest.sync.SyncTransactionLogMessage;
import com.renrilin.backup.message.manifest.sync.SyncTransactionLogResultMessage;
import com.renrilin.backup.queue.ABackupWork;
import com.renrilin.backup.retention.RetentionPolicy;
import com.renrilin.backup.save.BackupClientStats;
import com.renrilin.concurrent.WaitLock;
import com.renrilin.crypto.CryptoException;
import com.renrilin.crypto.ICipherPair;
import com.renrilin.crypto.MD5Value;
import com.renrilin.exception.DebugException;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.io.path.FileId;
import com.renrilin.io.path.PathSet;
import com.renrilin.io.path.SecurePathSet;
import com.renrilin.io.path.SecurePathSetBuilder;
import com.renrilin.lang.ThreadUtils;
import com.renrilin.logging.Logger;
import com.renrilin.messaging.MessageException;
import com.renrilin.queue.BackgroundWorkQueue;
import com.renrilin.utils.SizedMap;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Client side of the manifest sync. The flags txValid, bmfValid, pathsValid and propsValid, the
 * timestamp and the control object are used here but not declared, so they come from SyncHandler.
 */
public class ClientSyncHandler extends SyncHandler<BackupClient> {

	/** Logger for this class */
	private static final Logger log = Logger.getLogger(ClientSyncHandler.class.getName());

	/** Client work queue */
	private BackgroundWorkQueue clientWorkQueue;

	/** Missing parent lock */
	private WaitLock missingParentLock;

	/** Cache */
	private SizedMap<FileId, String> securePathCache;

	/** Server last block number */
	private long serverLastBlockNum;

	/** Target transactions other than version adds applied in this sync */
	private long numTargetTxsApplied;

	/**
	 * @param backupEntity
	 */
	public ClientSyncHandler(BackupClient backupEntity) {
		super(backupEntity);
	}

	/**
	 * The resume points for both transfer kinds are kept in these properties, and each change is
	 * followed by store() so it survives a restart.
	 */
	private BackupClientProperties getClientProps() throws IOException {
		return mgr().getClientProperties();
	}

	@Override
	protected ClientManifestManager mgr() {
		return backupEntity.getManifestMgr();
	}

	@Override
	public synchronized boolean close() {
		// The work queue is only shut down when the superclass reports that the state actually
		// changed, after which the method pauses for 100 ms. The path cache is emptied either way.
		boolean changed = super.close();
		if (changed && clientWorkQueue != null) {
			clientWorkQueue.close();
			clientWorkQueue = null;
			ThreadUtils.delay(100L);
		}
		if (securePathCache != null) {
			securePathCache.clear();
		}
		return changed;
	}

	@Override
	public synchronized void open(long syncTimestamp, boolean txValid, boolean bmfValid, boolean propsValid,
			boolean pathsValid) throws IOException {
		super.open(syncTimestamp, txValid, bmfValid, propsValid, pathsValid);
		// The queue is named after the sync timestamp, and the applied-transaction count starts
		// again for each sync.
		this.clientWorkQueue = new BackgroundWorkQueue("Sync-" + timestamp, 1);
		numTargetTxsApplied = 0;
	}

	private SizedMap<FileId, String> getCache() {
		if (securePathCache == null) {
			securePathCache = new SizedMap<FileId, String>(1);
		}
		return securePathCache;
	}

	/**
	 * Must be set before the block manifest step runs, because syncBlockManifest compares the
	 * local last block number against this value.
	 */
	public void setServerLastBlockNum(long serverLastBlockNum) {
		this.serverLastBlockNum = serverLastBlockNum;
	}

	/**
	 * Closing first shuts down the work queue, so no queued transaction work outlives the request
	 * to revalidate.
	 */
	private void revalidate() {
		close();
		backupEntity.revalidateManifest();
	}

	public void syncManifest() throws IOException, MessageException {
		performNextStep();
	}

	/**
	 * Works as a small state machine over the four flags, checked in this order. For example, with
	 * txValid true and bmfValid false, only syncBlockManifest runs. Steps that finish without a
	 * reply call back in here recursively, until all four flags are true and revalidate ends the
	 * sync.
	 */
	private void performNextStep() throws IOException, MessageException {
		backupEntity.setValidateTime();
		if (!txValid) {
			log.trace(msg("syncManifest: calling syncTransactionLog..."));
			syncTransactionLog();
		} else if (!bmfValid) {
			log.trace(msg("syncManifest: calling syncBlockManifest - serverLastBlockNum=" + serverLastBlockNum));
			syncBlockManifest();
		} else if (!pathsValid) {
			log.trace(msg("syncManifest: calling syncBackupPaths..."));
			syncBackupPaths();
		} else if (!propsValid) {
			log.trace(msg("syncManifest: calling syncProperties..."));
			syncProperties();
		} else {
			revalidate();
		}
	}

	/**
	 * Three cases. Local 120 against server 100 truncates after block 100. Local 120 against
	 * server -1 clears everything. In both of these the flag is set and the next step runs. Local
	 * 80 against server 100 requests records from the server and leaves bmfValid false until the
	 * final data message arrives.
	 */
	private void syncBlockManifest() throws IOException, MessageException {
		backupEntity.setValidateTime();

		Manifest manifest = openAndConfirmManifest();
		// If no manifest can be opened, the step ends here without sending anything or changing
		// any flag.
		if (manifest != null) {
			try {
				ISourceBlockManifest bmf = manifest.getSourceBlockManifest();
				bmf.resetNewBlockNumber();
				long sourceLastBlockNum = bmf.getLastBlockNum();
				if (sourceLastBlockNum > serverLastBlockNum) {
					if (serverLastBlockNum > -1) {
						// bmf is ahead of the server's bmf, we can simply truncate
						log.info(msg("syncBlockManifest: Truncating source bmf to serverLastBlockNum="
								+ serverLastBlockNum));
						bmf.truncateAfterBlockNumber(serverLastBlockNum);
					} else {
						// bmf is ahead, but server bmf is empty, total reset...
						log.info(msg("syncBlockManifest: Clearing source bmf! - serverLastBlockNum="
								+ serverLastBlockNum));
						bmf.clear();
						getClientProps().setBmfRecordNumber(0).store();
					}
					// The recursive step runs while this manifest is still open; it is closed in
					// the finally block only after the rest of the chain returns.
					bmfValid = true;
					// recurse - since we've rolled back our bmf, try again...
					performNextStep();

				} else if (sourceLastBlockNum < serverLastBlockNum) {
					long bmfRecordNumber = getClientProps().getBmfRecordNumber();
					// A stored record number above zero comes from an earlier, interrupted
					// transfer. It is trusted only if it does not exceed the local record count: a
					// stored 500 against 480 local records falls back to 0, which clears the
					// manifest and restarts.
					if (bmfRecordNumber > 0) {
						// possible resume - make sure the resume point is valid
						long numRecords = bmf.getNumRecords();
						if (bmfRecordNumber <= numRecords) {
							log.info(msg("syncBlockManifest: RESUME Replacing source bmf! - bmfRecordNumber="
									+ bmfRecordNumber + ", serverLastBlockNum=" + serverLastBlockNum + ", " + bmf));
						} else {
							log
									.warn(msg("syncBlockManifest: Resume point found but INCORRECT numRecords! - bmfRecordNumber="
											+ bmfRecordNumber + ", serverLastBlockNum=" + serverLastBlockNum + ", " + bmf));
							bmfRecordNumber = 0;
						}
					}
					// test again by checking bmfRecordNumber==0
					if (bmfRecordNumber == 0) {
						bmf.clear();
						// make sure our current val is cleared
						getClientProps().setBmfRecordNumber(0).store();
						log.info(msg("syncBlockManifest: REPLACING source bmf! - serverLastBlockNum="
								+ serverLastBlockNum + ", " + bmf));
					}
					// BMF is behind the server's, request sync from the resume record number
					sendMessage(new GetBlockManifestMessage(timestamp, bmfRecordNumber));

				} else {
					// good, nothing to do.
					log.info(msg("syncBlockManifest: LAST BLOCK NUMS MATCH! - serverLastBlockNum="
							+ serverLastBlockNum));
					bmfValid = true;
					performNextStep();
				}
			} finally {
				mgr().closeManifest(manifest);
			}
		}

	}

	private void sendMaintenanceRequired() {
		backupEntity.maintainArchive(true);
	}

	/**
	 * Appends the server's block records to the local manifest. Each packet carries a whole number
	 * of records, and the resume point is saved after every accepted packet that is not the last.
	 */
	public void receiveMessage(BlockManifestDataMessage message) throws Exception {
		if (!confirmMessage(message)) {
			return;
		}

		// set our validation time (helpful for knowing if backup can be run or not)
		backupEntity.setValidateTime();

		Manifest manifest = openAndConfirmManifest();
		if (manifest != null) {
			try {
				byte[] blockData = message.getData();
				boolean done = message.isDone();
				long firstRecordNum = message.getFirstRecordNum();
				long totalNumRecords = message.getTotalNumberRecords();

				// test for packet corruption (length issues); each record is 34 bytes
				if (blockData.length % 34 != 0) {
					throw new DebugRuntimeException(msg("UNEXPECTED block data length=" + blockData.length));
				}

				// compute the number we're accepting
				int numRecords = blockData.length / 34;

				BackupClientStats.SyncProgressStats progress = new BackupClientStats.SyncProgressStats(false,
						firstRecordNum, totalNumRecords);
				log.info(msg("BlockManifestDataMessage: Accepting block manifest - done=" + done + ", numInMsg="
						+ numRecords + ", progress=" + progress));

				backupEntity.getStats().setSyncProgressStats(progress);
				// send an event so that listeners can be updated...
				backupEntity.sendEvent(new BackupStatsChangedEvent(backupEntity));

				ISourceBlockManifest bmf = manifest.getSourceBlockManifest();
				File path = bmf.getPath();
				// Read once before the loop. Records numbered at or below it, or negative, are
				// skipped because the local manifest already has them.
				long lastBlockNum = bmf.getLastBlockNum();

				ByteBuffer buffer = ByteBuffer.wrap(blockData);
				for (long i = 0; i < numRecords; i++) {

					SourceBlock block = getSourceBlockFromByteBuffer(buffer);
					long blockNumber = block.getBlockNumber();

					// skip blocks we already have locally
					if (blockNumber > -1 && blockNumber > lastBlockNum) {
						// test for removed
						if (block.isRemoved()) {
							bmf.addExistingBlockRecord(SourceBlock.newRemovedBlock(blockNumber));
						} else {
							// The record's absolute position, the packet's first record plus its
							// index, is what BlockConfirmation checks against the manifest file. A
							// block that fails the check is logged and left out, without stopping
							// the packet.
							long recordNum = firstRecordNum + i;
							try {
								BlockConfirmation.confirmBlock(block, recordNum, path);
								bmf.addExistingBlockRecord(block);
							} catch (BlockConfirmation.BadBlock e) {
								log.warn("BadBlock! Ignoring. " + block + ", " + e + ", " + path);
							}
						}

					}
					// The stop check runs only at i = 0, 100, 200 and so on, not on every record.
					if (i % 100 == 0) {
						control.check();
					}
				}
				// bmfValid is set before the replacement is confirmed. The finally block clears
				// the resume point even if confirming the manifest throws.
				if (done) {
					bmfValid = true;
					try {
						// complete, confirm the last block num
						long otherLastBlockNumber = message.getLastBlockNumber();
						confirmBlockManifestReplacement(bmf, otherLastBlockNumber);

						bmf.resetNewBlockNumber();
						bmf.reset();
					} finally {
						// clear the resume point, we're done
						getClientProps().setBmfRecordNumber(0).store();
					}
					log.info(msg("BlockManifestDataMessage: After replace of BMF. " + bmf));
					if (finest()) {
						log.trace(msg("BlockManifestDataMessage: Dumping source bmf *after*"));
						bmf.dumpBMF(dumpName(".after.csv"));
					}
					performNextStep();
				} else {
					// store the resume point after a successful result
					long endRecordNumber = firstRecordNum + numRecords;
					getClientProps().setBmfRecordNumber(endRecordNumber).store();
				}

			} catch (SyncHandler.SyncStopped stopped) {
				log.info(msg("BlockManifestDataMessage: STOPPED"));
			} catch (BlockManifestRuntimeException e) {
				// Maintenance is requested before the transaction log is cleared and the handler
				// is closed.
				sendMaintenanceRequired();
				// clearing manifest's TxLog is critical!
				manifest.getTxLog().clear();
				logAndClose(msg("BlockManifestDataMessage: BlockManifestRuntimeException receiving block manifest data! TxLog cleared and required maintenance requested. "
						+ e), e);
			} catch (Throwable e) {
				logAndClose("Exception receiving block manifest data!", e);
			} finally {
				mgr().closeManifest(manifest);
			}
		}
	}

	/**
	 * This method validates that we're actually performing the correct replacement logic to synchronize the bmf files. This
	 * should ensure that we have a properly formed bmf <code>IBlockManifest</code> file.
	 * 
	 * @param bmf
	 * @param otherLastBlockNumber
	 * @throws IOException
	 */
	private void confirmBlockManifestReplacement(IBlockManifest bmf, long otherLastBlockNumber) throws IOException {
		// confirm the other's last block number
		if (otherLastBlockNumber > -1) {
			// Make sure the last block matches
			long thisLastBlockNumber = bmf.getLastBlockNum();

			// If the server reports, say, last block 150 and the local manifest ends at 147, a
			// removed-block record numbered 150 is appended so both last block numbers match.
			if (otherLastBlockNumber != thisLastBlockNumber) {
				DebugException d = new DebugException(msg("Last block nums DO NOT MATCH, add existing blocks to get to other last block number! otherLastBlockNumber="
						+ otherLastBlockNumber + ", thisLastBlockNumber=" + thisLastBlockNumber));
				log.warn(d.getMessage(), d);
				SourceBlock lastBlock = SourceBlock.newRemovedBlock(otherLastBlockNumber);
				// we add the final removed block to our bmf so that they are now the same.
				bmf.addExistingBlockRecord(lastBlock);
			}
		}

		// Skipped blocks are only logged; the replacement still goes ahead.
		if (bmf instanceof MultiSourceBlockManifest) {
			// At this point, we're setting/replacing this bmf.
			long numSkipped = ((MultiSourceBlockManifest) bmf).getNumSkipped();
			if (numSkipped > 0) {
				DebugException d = new DebugException(msg("Blocks SKIPPED during sync! numSkipped=" + numSkipped));
				log.warn(d.getMessage(), d);
			}
		}
	}

	/**
	 * Reads one record in fixed order: block number, length, weak checksum, 16-byte MD5, state
	 * byte, type byte. The buffer's position advances by 34, so repeated calls walk the packet
	 * record by record. ByteBuffer.wrap uses big-endian order.
	 */
	private static final SourceBlock getSourceBlockFromByteBuffer(ByteBuffer record) {
		long blockNumber = record.getLong();
		int sourceLen = record.getInt();
		int sourceWeak = record.getInt();
		byte[] sourceMD5 = new byte[16];
		record.get(sourceMD5);
		byte state = record.get();
		byte type = record.get();
		return new SourceBlock(blockNumber, sourceLen, sourceWeak, new MD5Value(sourceMD5), state, type);

	}

	/**
	 * Sends the identity properties kept for this target and marks the step valid without waiting
	 * for a reply.
	 */
	private void syncProperties() throws IOException, MessageException {
		BackupSourceIdentityProperties props;

		backupEntity.setValidateTime();

		props = backupEntity.getBackupManager().getBackupSourceIdentityProperties(backupEntity.getTargetId());

		log.debug(msg("syncProperties: Sending props=" + props));
		sendMessage(new SyncManifestPropertiesMessage(timestamp, props));
		propsValid = true;
		performNextStep();
	}

	/**
	 * Sends only the checksum of the newest local transaction. txValid stays false until the
	 * SyncTransactionLogResultMessage is processed.
	 */
	private void syncTransactionLog() throws IOException, MessageException {
		// we send our "lastTx" to the server
		backupEntity.setValidateTime();

		Manifest manifest = openAndConfirmManifest();
		if (manifest != null) {
			try {
				ITransaction lastTx = manifest.getTxLog().getLastTransaction();
				if (fine()) {
					log.debug(msg("syncTransactionLog: Sending last tx=" + lastTx));
				}

				// we can't send a null lastTx!
				if (lastTx != null) {
					sendMessage(new SyncTransactionLogMessage(timestamp, lastTx.getTxChecksum()));
				} else {
					log.warn(msg("NULL last tx found, unexpected.  Re-validate!"));
					// Without a last transaction there is nothing to compare, so the whole sync is
					// abandoned and revalidation is requested instead.
					revalidate();
				}

			} finally {
				mgr().closeManifest(manifest);
			}
		}
	}

	/**
	 * Only checks the reply and hands it off. The message fields are copied into final locals, and
	 * the real work runs later on the client work queue at priority 100.
	 */
	public void receiveMessage(SyncTransactionLogResultMessage message) {
		if (!confirmMessage(message)) {
			return;
		}

		// set our validation time (helpful for knowing if backup can be run or not)
		backupEntity.setValidateTime();

		try {
			final MD5Value lastTargetTxChecksum = message.getLastTxChecksum();
			final List<ITransaction> targetTxs = message.getTransactions();
			final Collection<SecurePathSet> securePathSets = message.getSecurePathSet();
			final RetentionPolicy retentionPolicy = message.getRetentionPolicy();
			final boolean done = message.isDone();

			// A reply with neither a checksum nor transactions cannot be matched to either branch
			// of performSyncTransactionLogOnSource.
			if (lastTargetTxChecksum == null && targetTxs == null) {
				log.warn(msg("SyncTransactionLogResultMessage: UNEXPECTED, both values are NULL. Re-validate!"));
				revalidate();
			} else {
				BackgroundWorkQueue queue = clientWorkQueue;
				if (queue == null) {
					throw new DebugRuntimeException("CLIENT WORK QUEUE IS NULL! - message=" + message);
				}
				// run on the client work queue
				ABackupWork work = new ABackupWork("SyncTransactionLogOnSource", backupEntity) {
					@Override
					public int getPriority() {
						return 100;
					}

					@Override
					public void performWork() {
						performSyncTransactionLogOnSource(message.getSyncTimestamp(), lastTargetTxChecksum, targetTxs,
								securePathSets, retentionPolicy, done);
					}
				};
				queue.enqueue(work);
			}
		} catch (Throwable e) {
			logAndClose("Exception receiving sync tx log result!", e);
		}
	}

	private void performSyncTransactionLogOnSource(long syncTimestamp, MD5Value lastTargetTxChecksum,
			List<ITransaction> targetTxs, Collection<SecurePathSet> securePathSets, RetentionPolicy retentionPolicy,
			boolean done) {
		// confirmSync is given the result's own sync timestamp; if it fails, the result is dropped
		// without touching the manifest.
		if (!confirmSync("performSyncTransactionLogOnSource", syncTimestamp)) {
			return;
		}
		Manifest manifest = openAndConfirmManifest();
		if (manifest == null) {
			return;
		}
		boolean replace = false;
		try {
			TransactionLog txLog = manifest.getTxLog();
			// locking order of manifest then tl, as on the target
			synchronized (manifest) {
				if (targetTxs == null) {
					// The target found no match and marked itself validated. If its last tx is in our
					// log, what we did since it is rolled back and we are validated too; else replace.
					ITransaction matchTx = txLog.getMatchingTransaction(lastTargetTxChecksum);
					log.info(msg("TX-CLIENT: target's last tx " + (matchTx != null ? "FOUND" : "NOT FOUND") + " locally"));
					if (matchTx != null) {
						txLog.rollbackTransactionsAfterTxChecksum(matchTx.getTxChecksum(), new SourceRollbackHandler(
								manifest), 1000);
						markAsValidated(manifest);
					} else {
						// Replacing is only flagged here. replaceManifest runs after the manifest
						// is closed and the lock released, because it opens the manifest itself
						// and may clear it through the manager.
						replace = true;
					}
				} else {
					// The target matched our last tx and sends what it did since: its version adds are
					// rolled back, the rest is applied here. The same transactions are committed so
					// both logs end alike; with no other than version adds the target validated.
					new SourceRollbackHandler(manifest).rollback(targetTxs, done);
					// A VersionRemoved rolls back that version. A FileRemoved or FileTruncated
					// removes the file, but only if the file manifest still has it. Other
					// non-VersionAdded types are counted without any local change. Every
					// transaction, VersionAdded included, is committed to the local log.
					for (ITransaction tx : targetTxs) {
						control.check();
						if (!(tx instanceof VersionAdded)) {
							numTargetTxsApplied++;
							if (tx instanceof VersionRemoved) {
								manifest.rollbackVersion(tx.getFileId(), tx.getTimestamp());
							} else if ((tx instanceof FileRemoved || tx instanceof FileTruncated)
									&& manifest.getFileManifest().contains(tx.getFileId())) {
								manifest.removeBackupFile(tx.getFileId(), tx.getTimestamp(), false);
							}
						}
						txLog.commitTransaction(tx);
					}
					// If any non-VersionAdded transaction was applied, the manifest is not marked
					// validated here, but the code below still sets txValid and continues to the
					// next step.
					if (done && numTargetTxsApplied == 0) {
						markAsValidated(manifest);
					}
				}
			}
		} catch (SyncHandler.SyncStopped stopped) {
			log.info(msg("TX-CLIENT: STOPPED"));
			return;
		} catch (Throwable e) {
			logAndClose("Exception performing sync on source side!", e);
			return;
		} finally {
			mgr().closeManifest(manifest);
		}
		// Runs outside the lock, after the manifest is closed. A batch that is not the last
		// (transactions present, done false) does nothing more and waits for the next result. The
		// stop and error paths above return before this point.
		try {
			if (replace) {
				replaceManifest();
			} else if (targetTxs == null || done) {
				txValid = true;
				performNextStep();
			}
		} catch (Throwable e) {
			logAndClose("Exception after sync on source side!", e);
		}
	}

	/**
	 * Decrypts the child file with the manager's default 128-bit cipher pair, then records its
	 * missing parents in the manifest and sends the whole list back to the server. A
	 * CryptoException is only logged, and nothing is sent.
	 */
	private void applyMissingParent(Manifest manifest, SecureBackupFile childSecureBackupFile) throws IOException,
			MessageException {
		try {
			ICipherPair blowfish128 = backupEntity.getBackupManager().getDefaultCipherPair128();

			// the missing items
			List<Manifest.MissingParentItem> missingParents = new ArrayList<Manifest.MissingParentItem>();
			// get the decrypted backup file
			BackupFile child = childSecureBackupFile.toBackupFile(blowfish128);
			// build the missing parent items
			manifest.buildMissingParentItems(missingParents, child, blowfish128);

			log.info(msg("TX-CLIENT: Checking missing parents for child=" + child));
			manifest.addMissingParents(missingParents);
			// send the entire list back in a message
			sendMessage(new MissingParentMessage(timestamp, missingParents));

		} catch (CryptoException e) {
			DebugException d = new DebugException(msg("TX-CLIENT: CryptoException getting child of missing parent - "
					+ childSecureBackupFile + ", " + e), e);
			log.warn(d.getMessage(), d);
		}
	}

	/**
	 * Retry failures are logged so a rollback batch continues past a file that cannot be queued.
	 */
	private void addForRetry(String msg, SecureBackupFile sbf) {
		if (backupEntity instanceof BackupClient) {
			BackupClient target = backupEntity;
			try {
				target.addForRetry(sbf);
			} catch (CryptoException e) {
				DebugException d = new DebugException(msg("TX-CLIENT: " + msg + "- CryptoException adding for retry- "
						+ e + ", " + sbf));
				log.warn(d.getMessage(), d);
			}
		}
	}

	/**
	 * Catches any Exception, so a failed refresh request never reaches the caller.
	 */
	private void addForRefresh(SecureBackupFile sbf) {
		if (backupEntity instanceof BackupClient) {
			BackupClient target = backupEntity;
			try {
				target.addForRefresh(sbf);
			} catch (Exception e) {
				DebugException d = new DebugException(msg("TX-CLIENT: Exception adding for refresh- " + e + ", " + sbf));
				log.warn(d.getMessage(), d);
			}
		}
	}

	/**
	 * Handles a server reply saying a file's parent entries were not found. Missing parents are
	 * applied only when the message is accepted and a manifest can be opened.
	 */
	public void receiveMessage(MissingParentNotFoundResponseMessage message) {

		try {
			// the lock is signalled on every path, including this one
			if (!confirmMessage(message)) {
				return;
			}

			Manifest manifest = openAndConfirmManifest();
			if (manifest != null) {
				try {
					SecureBackupFile secureBackupFile = message.getSecureBackupFile();

					log.info(msg("TX-CLIENT: MissingParentNotFoundResponseMessage: applying missing parents - secureBackupFile="
							+ secureBackupFile));
					applyMissingParent(manifest, secureBackupFile);

				} catch (SyncHandler.SyncStopped stopped) {
					log.info(msg("TX-CLIENT: STOPPED"));
				} catch (Throwable e) {
					logAndCloseWithManifestCheck("Exception receiving missing parent not found response msg!", e);
				} finally {
					mgr().closeManifest(manifest);
				}
			}
		} finally {
			WaitLock.signalAll(missingParentLock);
		}
	}

	/**
	 * Gathers secure path sets only for backup sets that send to this remote. The last-modified
	 * sum is read after any reset below, and the step is marked valid without waiting for a reply.
	 */
	private void syncBackupPaths() throws IOException, MessageException {
		backupEntity.setValidateTime();
		Collection<SecurePathSet> securePathSets = new ArrayList<SecurePathSet>();

		List<BackupSetConfig> sets = backupEntity.getBackupManager().getConfig().backupSets.values();
		for (BackupSetConfig set : sets) {
			if (set.isDestination(backupEntity.getRemoteId())) {
				BackupPathsConfig backupPaths = set.backupPaths;
				PathSet pathSet = backupPaths.pathSet.getValue();
				Long lastModified = backupPaths.lastModified.getValue();
				// A missing or non-positive timestamp is replaced with the current time, so the
				// set still contributes to the last-modified sum that is sent.
				if (lastModified <= 0) {
					log.warn(msg("syncBackupPaths: INVALID lastModified=" + lastModified + " for backupSetId="
							+ set.getId() + ", resetting to now!"));
					backupPaths.setLastModifiedToNow();
					lastModified = backupPaths.lastModified.getValue();
				}
				SecurePathSet securePathSet = SecurePathSetBuilder.buildSecurePathSet(pathSet);
				securePathSets.add(securePathSet);
			}
		}

		// post our lastModifiedSum...
		Long lastModifiedSum = backupEntity.getBackupManager().getConfig().backupSets
				.getBackupSetPathsLastModifiedSum();

		RetentionPolicy retentionPolicy = backupEntity.getBackupManager().getRetentionPolicy(backupEntity.getRemoteId());

		log.debug(msg("syncBackupPaths: Sending lastModifiedSum=" + lastModifiedSum + ", sets=" + sets
				+ ", retentionPolicy=" + retentionPolicy));
		sendMessage(new SyncBackupPathsMessage(timestamp, lastModifiedSum, securePathSets, retentionPolicy));
		pathsValid = true;
		performNextStep();
	}

	/**
	 * All four flags are cleared, so after the file histories arrive the whole sequence runs
	 * again: transaction log, then block manifest, paths and properties.
	 */
	public void replaceManifest() throws IOException, MessageException {
		// Clear, we're re-sending our entire manifest
		backupEntity.setValidateTime();
		// clear all validations
		bmfValid = false;
		txValid = false;
		propsValid = false;
		pathsValid = false;

		// resume support
		BackupClientProperties props = getClientProps();
		int fmfEntryNumber = props.getFmfEntryNumber();

		if (fmfEntryNumber > 0) {
			// possible resume...make sure our min entry is valid
			Manifest manifest = openAndConfirmManifest();
			if (manifest != null) {
				try {
					int numEntries = manifest.getFileManifest().getNumEntries();
					// A stored entry number is kept only if it does not exceed the local entry
					// count; otherwise the transfer starts again from zero.
					if (fmfEntryNumber <= numEntries) {
						log.info(msg("replaceManifest(): RESUMING replace manifest called! fmfEntryNumber="
								+ fmfEntryNumber + ", numEntries=" + numEntries));
					} else {
						log
								.warn(msg("replaceManifest(): Resume point found but INCORRECT numEntries...start over! fmfEntryNumber="
										+ fmfEntryNumber + ", numEntries=" + numEntries));
						fmfEntryNumber = 0;
					}
				} finally {
					mgr().closeManifest(manifest);
				}
			}
		}

		// test again by checking fmfEntryNumber==0
		if (fmfEntryNumber == 0) {
			log.info(msg("replaceManifest(): REPLACE MANIFEST called!"));
			// here we preserve the last backup timestamp and reset the manifest
			long lastBackupTimestamp = props.getLastBackupTimestamp();
			if (lastBackupTimestamp <= 0) {
				log.info(msg("No last backup, setting lastBackupTimestamp to now."));
				lastBackupTimestamp = System.currentTimeMillis();
			}
			long lastCompletedCheckTimestamp = props.getLastCompletedBackupTimestamp();
			mgr().clear();
			// important to reset this since we're replacing the properties in the manifest
			props.reset();
			props.setLastBackupTimestamp(lastBackupTimestamp);
			props.setLastCompletedBackupTimestamp(lastCompletedCheckTimestamp);
			props.store();
		}
		sendMessage(new GetBackupFileHistoriesMessage(timestamp, fmfEntryNumber));
	}

	/**
	 * Rebuilds the file manifest from server records. The entry number plus one is both the
	 * progress count and the next resume point: a packet ending at entry 499 stores 500.
	 */
	public void receiveMessage(BackupFileHistoriesMessage message) {
		if (!confirmMessage(message)) {
			return;
		}

		// set our validation time (helpful for knowing if backup can be run or not)
		backupEntity.setValidateTime();

		Manifest manifest = openAndConfirmManifest();
		if (manifest != null) {
			try {
				FileManifest fm = manifest.getFileManifest();
				Collection<byte[]> backupFileHistories = message.getBackupFileHistories();
				int lastEntryNumber = message.getEntryNumber();
				int numSavedFiles = message.getNumSavedFiles();
				boolean done = message.isDone();

				BackupClientStats.SyncProgressStats progress = new BackupClientStats.SyncProgressStats(true,
						lastEntryNumber + 1, numSavedFiles);
				log.info(msg("Accepting backup files and file history - done=" + done + ", progress=" + progress
						+ ", num=" + backupFileHistories.size()));

				backupEntity.getStats().setSyncProgressStats(progress);
				// send an event so that listeners can be updated...
				backupEntity.sendEvent(new BackupStatsChangedEvent(backupEntity));

				for (byte[] bfBytes : backupFileHistories) {
					control.check();
					BackupFileHistory bfh = new BackupFileHistory(ByteBuffer.wrap(bfBytes));
					SecureBackupFile backupFile = bfh.getBackupFile();
					FileHistory fileHistory = bfh.getFileHistory();

					// Only an entry that has a history with version data is saved as a live
					// version; anything else falls through to a removed entry.
					if (fileHistory != null) {
						VersionData lastVersionData = fileHistory.getLastVersionData();
						if (lastVersionData != null) {
							fm.saveSecureBackupFileVersionAndFileHistory(new SecureFileVersion(backupFile,
									lastVersionData), fileHistory);
							continue;
						}
					}
					// no history or no version data: save as removed
					fm.saveRemovedEntry(backupFile);
				}

				// txValid is set directly because a rebuilt manifest needs no transaction log
				// comparison. The finally block clears the resume point even if marking the
				// manifest validated fails.
				if (done) {
					txValid = true;
					try {
						markAsValidated(manifest);
					} finally {
						// clear the resume point, we're done
						getClientProps().setFmfEntryNumber(0).store();
					}
					log.info(msg("BackupFileHistoriesMessage: After replace of FMF. " + fm));

					performNextStep();
				} else {
					// store the resume point after a successful result
					getClientProps().setFmfEntryNumber(lastEntryNumber + 1).store();
				}

			} catch (SyncHandler.SyncStopped stopped) {
				log.info(msg("BackupFileHistoriesMessage: STOPPED"));
			} catch (Throwable e) {
				logAndClose("Exception receiving backup file histories!", e);
			} finally {
				mgr().closeManifest(manifest);
			}
		}
	}

	/**
	 * Counts every transaction it sees in count, and VersionAdded entries in numRolledBack, even
	 * when the version is not found locally. Both totals grow across calls on the same instance.
	 */
	private class SourceRollbackHandler implements TransactionLog.IRollbackHandler {
		/** Total number processed */
		private long count;

		/** Number rolled back */
		private long numRolledBack;

		/** Number total to rollback */
		private long numToRollback;

		/** The manifest */
		private final Manifest manifest;

		/**
		 * Creates a new instance of this class.
		 * 
		 * @param manifest
		 */
		public SourceRollbackHandler(Manifest manifest) {
			this.manifest = manifest;
		}

		/**
		 * {@inheritDoc}
		 * 
		 * @see com.renrilin.backup.manifest.TransactionLog.IRollbackHandler#init(long)
		 */
		@Override
		public void init(long numToRollback) throws Exception {
			// set our internal number
			this.numToRollback = numToRollback;

			// report how many to rollback
			log.info(msg("TX-CLIENT: LOCAL MATCH; START Rolling back. numToRollback=" + numToRollback));
		}

		/**
		 * {@inheritDoc}
		 * 
		 * @see com.renrilin.backup.manifest.TransactionLog.IRollbackHandler#rollback(java.util.List, boolean)
		 */
		@Override
		public void rollback(List<ITransaction> transactions, boolean done) throws Exception {
			for (ITransaction tx : transactions) {
				control.check();

				// Only additions are undone locally. When the manifest returns the affected file,
				// that file is queued for retry so its version can be backed up again.
				if (tx instanceof VersionAdded) {
					VersionAdded version = (VersionAdded) tx;
					SecureBackupFile sbf = manifest.rollbackVersion(version.getFileId(), version.getTimestamp());
					if (sbf != null) {
						log.debug(msg("TX-CLIENT: LOCAL MATCH; Adding for retry...fileId=" + sbf.getFileId()));
						addForRetry("VersionAdded", sbf);
					} else {
						log.debug(msg("TX-CLIENT: Rollback version NOT FOUND! " + version));
					}
					numRolledBack++;
				}
				count++;
			}
			log.debug(msg("TX-CLIENT: LOCAL MATCH; Rolled backup " + count + "/" + numToRollback + ", numRolledBack="
					+ numRolledBack));
			if (done) {
				log.info(msg("TX-CLIENT: LOCAL MATCH; DONE Rolling back. numToRollback=" + numToRollback
						+ ", numRolledBack=" + numRolledBack));
			}
		}
	}
}
