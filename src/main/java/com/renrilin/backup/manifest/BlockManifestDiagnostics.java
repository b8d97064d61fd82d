/*
 * Walks every record of a block manifest in order, counting removed, valid and invalid blocks, and
 * can also write each record to a CSV file, check stored backup data against its MD5, restore it
 * to compare with the source checksum, group block numbers into sequences, and feed blocks into a
 * duplicate-detection index. The setters only affect a run if called before diagnose(), and the
 * checksum, duplicate-cache and restore options are refused for a source-side manifest. diagnose()
 * calls diagnoseBlock() once per record, then builds a Summary over the collected Sequence list to
 * pick a PASSED or PROBLEM status. A DuplicateBlockCache can span several runs: each run resets
 * its per-archive counts while totals and the index keep growing.
 */
package com.renrilin.backup.manifest;

import com.renrilin.backup.handler.RestoreTool;
import com.renrilin.backup.save.BackupData;
import com.renrilin.bplusj.BplusTreeIndexFile;
import com.renrilin.crypto.CryptoException;
import com.renrilin.crypto.MD5Value;
import com.renrilin.exception.DebugException;
import com.renrilin.io.CompressionIOException;
import com.renrilin.logging.Logger;
import com.renrilin.utils.Stopwatch;
import com.renrilin.utils.SystemProperties;
import com.renrilin.utils.ThrottlerManager;
import com.twmacinta.util.MD5;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

import org.apache.log4j.Level;

/**
 * Diagnostics utility class for an IBlockManifest - provides an overall summary of the data backed up
 * for a given BlockManifest.
 *
 */
public final class BlockManifestDiagnostics {
	private static final Logger log = Logger.getLogger(BlockManifestDiagnostics.class.getName());

	// Backup length that marks a block with bad compression
	private static final long BAD_BLOCK_BACKUP_LENGTH = 524360L;

	private final long guid;
	private final IBlockManifest bmf;
	/**
	 * Fixed from the manifest type at construction; it gates the option setters and which counters
	 * toString reports.
	 */
	private final boolean sourceSide;

	/**
	 * Sequences in creation order; getSeq scans it linearly and Summary relies on this order to
	 * detect lost blocks.
	 */
	private ArrayList<Sequence> list = new ArrayList<Sequence>();

	/**
	 * The counters below accumulate across calls to diagnose() and are never reset, so each
	 * instance is meant for one run.
	 */
	private long numRecords;
	private long numBlocks;
	private long numValid;
	private long numBytes;
	private long numBadSourceLength;
	private long numBadBackupLength;
	private long numBadDataFilePos;

	private long numFailedChecksum;
	private long numFailedRestore;

	private int numNegative;
	private int numRemoved;

	private boolean dumpToCSV;
	private boolean verifyChecksums;
	private boolean trackSequences;
	private ThrottlerManager.ThrottlerInstance throttlerInstance;

	/**
	 * One MD5 instance is reused for every block, so each use must begin with init() to clear the
	 * previous digest.
	 */
	private final MD5 md5 = new MD5();

	private DuplicateBlockCache duplicateBlockCache;

	private RestoreTool restoreTool;
	/**
	 * A single handler is reused for every restore in this run.
	 */
	private final RestoreTool.RestoreBlockHandler blockHandler = new RestoreTool.RestoreBlockHandler(false, false);

	public BlockManifestDiagnostics(long guid, IBlockManifest bmf) {
		this.guid = guid;
		this.bmf = bmf;
		// Source-side means the manifest implements ISourceBlockManifest; for those, backup data
		// is not read.
		sourceSide = bmf instanceof ISourceBlockManifest;
	}

	public void setDumpToCSV(boolean dumpToCSV) {
		this.dumpToCSV = dumpToCSV;
	}

	public void setVerifyChecksums(boolean verifyChecksums) {
		// Verification reads backup data through IBlockArchive, so it is rejected up front for a
		// source-side manifest instead of being silently skipped.
		if (verifyChecksums && sourceSide) {
			throw new RuntimeException(ld("Can't verify block checksums on source-side!"));
		}

		this.verifyChecksums = verifyChecksums;
	}

	public void setTrackSequences(boolean trackSequences) {
		this.trackSequences = trackSequences;
	}

	/**
	 * Sets an instance of the static ThrottlerManager to use for throttling archive diagnostic
	 */
	public void setThrottlerInstance(ThrottlerManager.ThrottlerInstance throttlerInstance) {
		this.throttlerInstance = throttlerInstance;
	}

	/**
	 * Throttle - if a throttlerInstance is set for this BlockManifestDiagnostics instance
	 */
	private final void throttle() {
		if (throttlerInstance != null) {
			throttlerInstance.throttle();
		}
	}

	/**
	 * Used to pre-generate all of the block checksums for an archive and provide information used for deduping
	 */
	public void setDuplicateBlockCache(DuplicateBlockCache duplicateBlockCache) {
		if (sourceSide) {
			throw new RuntimeException(ld("Can't check for duplicate blocks on source-side!"));
		}
		this.duplicateBlockCache = duplicateBlockCache;
		// Starts a new archive in the shared cache: archiveCount goes up and the per-archive
		// counts are zeroed, while the total counts and index entries from earlier archives are
		// kept.
		this.duplicateBlockCache.resetArchiveCounts(guid);

		// getNumBlocks reports unique indexed checksums, not every block added.
		SystemProperties.logMemory("BlockManifestDiagnostics- numBlocks=" + duplicateBlockCache.getNumBlocks(), Level.DEBUG);
	}

	/**
	 * Used to restore & verify blocks in an archive
	 */
	public void setRestoreTool(RestoreTool restoreTool) {
		if (sourceSide) {
			throw new RuntimeException(ld("Can't restore blocks on source-side!"));
		}
		this.restoreTool = restoreTool;
	}

	public void diagnose() {
		FileOutputStream out = null;
		try {
			File path = bmf.getPath();
			String parent;
			// The manifest path may be a directory or a file; either way the marker files and the
			// CSV are looked up in, or written to, that directory.
			if (path.isDirectory()) {
				parent = path.getPath();
			} else {
				parent = path.getParent();
			}

			// The marker files are only reported in the log; nothing else in the run depends on
			// them.
			boolean ind4to5 = new File(parent + "/" + ".4to5ind").exists();
			boolean ind5to6 = new File(parent + "/" + ".5to6ind").exists();
			boolean ind6to7 = new File(parent + "/" + ".6to7ind").exists();

			log.info(ld("Start diagnosing BMF - ind4to5=" + ind4to5 + ", ind5to6=" + ind5to6 + ", ind6to7=" + ind6to7));

			Stopwatch st = new Stopwatch();
			if (dumpToCSV) {
				// The millisecond timestamp in the name keeps repeated runs from overwriting an
				// earlier dump.
				out = new FileOutputStream(parent + "/" + "cpbmf" + "." + System.currentTimeMillis() + ".csv");
				bmf.dumpHeader(null, out);
			}

			numRecords = bmf.getNumRecords();

			log.info(ld("numRecords=" + numRecords));

			for (long recordNum = 0; recordNum < numRecords; ++recordNum) {
				// Progress is logged every 100000 records, starting with record 0.
				if (recordNum % 100000 == 0) {
					log.info(ld("... diagnosing BMF " + recordNum));
				}
				BlockRecord block = bmf.getBlockRecordForRecordNum(recordNum);
				// Each record is diagnosed before it is dumped, so a record that fails
				// confirmation still appears in the CSV.
				diagnoseBlock(recordNum, block);
				if (dumpToCSV && out != null) {
					out.write((block.toBMFRecordString() + "\n").getBytes());
				}

				// Throttles once per record, after the CSV write.
				throttle();
			}

			st.stop();

			Summary s = getSequenceSummary();

			String status = "";
			// Status collects INVALID for any confirmation, checksum or restore failure, then adds
			// the sequence-based flags below.
			if (getNumInvalid() > 0) {
				status += " INVALID";
			}
			// SUSPECT if any block arrived out of order or if more than one sequence holds over
			// two blocks.
			if (s.numOutOfOrder > 0 || s.numSkipsUp > 1) {
				status += " SUSPECT";
			}
			if (s.numBlocksLost > 0) {
				status += " BLOCKS_LOST";
			}

			if ("".equals(status)) {
				status = " PASSED";
			} else {
				status = " PROBLEM (" + status + ")";
			}

			log.info(ld("DONE diagnosing BMF! " + st + " *" + status + " * 4to5=" + ind4to5
					+ ", " + this + "; " + bmf));

			if (duplicateBlockCache != null) {
				duplicateBlockCache.logStats();
			}

			// Normal-path close; the finally block closes again for the case where an exception
			// skipped this.
			if (out != null) {
				out.flush();
				out.close();
			}
		} catch (IOException e) {
			DebugException d = new DebugException("Exception diagnosing BMF! bmf=" + bmf + ", " + e, e);
			log.warn(d.getMessage(), d);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					log.warn(ld("Exception closing CSV output! " + e), e);
				}
			}
		}
	}

	/**
	 * Diagnose and confirm a single block record!
	 */
	private void diagnoseBlock(long recordNum, BlockRecord block) throws IOException {
		long blockNumber = block.getBlockNumber();
		// Removed records are counted and otherwise ignored: they are neither valid nor invalid
		// and never enter sequences.
		if (block.isRemoved()) {
			numRemoved++;
		} else {
			numBlocks++;
			try {
				// confirmBlock signals a bad record by throwing BadBlock; the duplicate cache only
				// receives blocks that passed, and an IOException from addBlock ends the whole
				// run.
				BlockConfirmation.confirmBlock(block, recordNum, bmf.getPath());

				if (block instanceof BackupBlock && duplicateBlockCache != null) {
					duplicateBlockCache.addBlock((BackupBlock)block);
				}
			} catch (BlockConfirmation.BadBlock br) {
				// At most one counter rises per bad block, checked in this priority order, and the
				// early return keeps the block out of numValid, sequences and checksum checks.
				if (br.isBadBlockNum()) {
					numNegative++;
				} else if (br.isBadSourceLen()) {
					numBadSourceLength++;
				} else if (br.isBadBackupLen()) {
					numBadBackupLength++;
				} else if (br.isBadBackupPos()){
					numBadDataFilePos++;
				}
				return;
			}
			numValid++;

			// Only confirmed blocks are placed in sequences, so invalid block numbers cannot
			// disturb the sequence statistics.
			if (trackSequences) {
				Sequence s = getSeq(blockNumber);
				s.add(block);
			}
			
			if (block instanceof BackupBlock) {
				BackupBlock bb = (BackupBlock) block;
				// numBytes sums backup (stored) length, not source length, over valid backup
				// blocks.
				numBytes += bb.getBackupLength();
				if (!sourceSide && (verifyChecksums || restoreTool != null) && bmf instanceof IBlockArchive) {
					// The backup data is fetched once and shared by the checksum check and the
					// restore below.
					BackupData backupData = ((IBlockArchive)bmf).getBackupData(bb.getBlockNumber());
					boolean backupChecksumFailed = false;
					
					if (verifyChecksums) {
						ByteBuffer data = backupData.getDataBuffer();
						md5.init();
						md5.update(data);

						if (!bb.getBackupChecksum().equals(md5.getValue())) {
							log.info(ld("WARNING> BLOCK CHECKSUM FAILED! " + block));
							numFailedChecksum++;
							backupChecksumFailed = true;
						}
					}
					
					// A block whose stored checksum already failed is not restored, so it counts
					// once in getNumInvalid rather than twice.
					if (restoreTool != null && !backupChecksumFailed) {
						try {
							// The restored bytes are hashed and compared with the source strong
							// checksum; the three caught exception types each count as one failed
							// restore, and any other exception propagates.
							ByteBuffer restoredData = restoreTool.restoreBackupData(backupData, blockHandler, false);
							
							md5.init();
							md5.update(restoredData);

							if (!bb.getSourceStrongChecksum().equals(md5.getValue())) {
								log.info(ld("WARNING> BLOCK RESTORE CHECKSUM FAILED! " + block));
								numFailedRestore++;
							}
						} catch (RestoreTool.BlockChecksumFailedException e) {
							log.info(ld("WARNING> BLOCK RESTORE CHECKSUM ERROR! " + block + ", " + e));
							numFailedRestore++;
						} catch (CompressionIOException e) {
							log.info(ld("WARNING> BLOCK RESTORE COMPRESSION ERROR! " + block + ", " + e));
							numFailedRestore++;
						} catch (CryptoException e) {
							log.info(ld("WARNING> BLOCK RESTORE CRYPTO ERROR! " + block + ", " + e));
							numFailedRestore++;
						}
					}
				}
			}
		}
	}

	public long getNumInvalid() {
		// Removed records are not part of this total.
		return numNegative + numBadSourceLength + numBadBackupLength + numBadDataFilePos + numFailedChecksum + numFailedRestore;
	}

	public long getNumFailedChecksum() {
		return numFailedChecksum;
	}

	public long getNumFailedRestore() {
		return numFailedRestore;
	}
	
	private final Sequence getSeq(long blockNumber) {
		for (Sequence s: list) {
			// Both bounds are exclusive: for a sequence with start 10 and end 50, blocks 11 to 149
			// join it, while 10 or 150 start a new sequence.
			if(blockNumber > s.start && blockNumber < s.end + 100) {
				return s;
			}
		}

		// A new sequence's gap is measured from the end of the most recently created sequence, not
		// from the nearest one, and can be negative when block numbers go backwards.
		Sequence s = new Sequence();
		if (list.size() > 0) {
			Sequence prev = list.get(list.size() - 1); // Get Last Sequence
			long seqGap =  blockNumber - prev.end;
			s.gap = seqGap;
		}
		// The new sequence still has start -1 here; diagnoseBlock adds the block straight away,
		// which sets start and end.
		list.add(s);

		return s;
	}

	public Summary getSequenceSummary() {
		return new Summary();
	}
	
	private final String ld(String msg) {
        // Prefixes every message with the guid so output from several diagnosed manifests can be
        // told apart in one log.
        return "BMF:Diagnostics: " + guid + "; " + msg;
    }

	@Override
	public String toString() {
		StringBuilder buffer = new StringBuilder();
		buffer.append("BlockManifestDiagnostics[");
		buffer.append("guid = ").append(guid);
		buffer.append(", numRecords = ").append(numRecords);
		buffer.append(", numBlocks = ").append(numBlocks);
		buffer.append(", numValid = ").append(numValid);
		if (!sourceSide) {
			buffer.append(", numBytes = ").append(numBytes);
		}
		buffer.append(", numInvalid = ").append(getNumInvalid());
		buffer.append(", numRemoved = ").append(numRemoved);
		buffer.append(", numNegative = ").append(numNegative);
		buffer.append(", numBadSourceLength = ").append(numBadSourceLength);
		if (!sourceSide) {
			buffer.append(", numBadBackupLength = ").append(numBadBackupLength);
			buffer.append(", numBadDataFilePos = ").append(numBadDataFilePos);
			if (verifyChecksums) {
				buffer.append(", numFailedChecksum = ").append(numFailedChecksum);
			}
			if (restoreTool != null) {
				buffer.append(", numFailedRestore = ").append(numFailedRestore);
			}
		}
		// The summary is rebuilt on each call; per-sequence detail is appended only when trace
		// logging is on.
		buffer.append(", Sequences: " + getSequenceSummary());
		if (log.isTraceEnabled()) {
			for (Sequence s: list) {
				buffer.append("\n").append(s);
			}
		}

		buffer.append("]");
		return buffer.toString();
	}
	
	/**
	 * A run of block numbers that arrived close together; start -1 marks a sequence with no blocks
	 * yet.
	 */
	final class Sequence  {
		private long gap;
		private long start = -1;
		private long end;
		private long numBlocks;
		private long numHoles;
		private long numOutOfOrder;
		private long largestGap;
		private long maxDataFilePos;
		private long numBadCompression;
		private long numInExistingDataFileRange;

		public Sequence() {
		}
		
		void add(BlockRecord block) {
			long blockNumber = block.getBlockNumber();
			if (start == -1) {
				start = blockNumber;
				end = blockNumber;
			} else {
				// getSeq only hands out sequences whose start is below the block number, so this
				// throw means that contract was broken.
				if (blockNumber <= start) {
					throw new RuntimeException(ld("Invalid blockNumber being added to Sequence!"));
				} else if (blockNumber > end) {
					// Block in correct order!
					long gap = blockNumber - 1 - end;
					if (gap > largestGap) {
						largestGap = gap;
					}
					numHoles += gap;
					end = blockNumber;
				} else {
					// Block out of order!
					numOutOfOrder++;
				}
			}
			numBlocks++;

			if (block instanceof BackupBlock) {
				BackupBlock bb = (BackupBlock)block;
				long backupLength = bb.getBackupLength();
				long backupPos = bb.getBdfPosition();
				// This local end is the end of the block's extent in the data file and shadows the
				// sequence's end field.
				long end = backupPos + backupLength;
				// Flags an extent ending inside the previous one: a previous block at 1000 with
				// length 500 leaves maxDataFilePos 1500, so a block at 1200 with length 100,
				// ending at 1300, is counted; position 256 is exempt.
				if (maxDataFilePos > 0 && backupPos != 256 && end <= maxDataFilePos) {
					log.info(ld("WARNING> INVALID data file position within previous range! end=" + end +
							", maxDataFilePos=" + maxDataFilePos + ", " + block));
					numInExistingDataFileRange++;
				}

				// Set unconditionally, so despite the name this holds the last block's extent end,
				// which can go down as in the example above.
				maxDataFilePos = end;

				if (backupLength == BAD_BLOCK_BACKUP_LENGTH) {
					log.info(ld("WARNING> BAD COMPRESSION block! " + block));
					numBadCompression++;
				}
			}
		}

		@Override
		public String toString() {
			StringBuilder buffer = new StringBuilder();
			buffer.append("Sequence[");
			buffer.append("gap = ").append(gap);
			buffer.append(", start = ").append(start);
			buffer.append(", end = ").append(end);
			buffer.append(", numBlocks = ").append(numBlocks);
			buffer.append(", numHoles = ").append(numHoles);
			buffer.append(", numOutOfOrder = ").append(numOutOfOrder);
			buffer.append(", largestGap = ").append(largestGap);
			if (!sourceSide) {
				buffer.append(", numBadCompression = ").append(numBadCompression);
				buffer.append(", maxDataFilePos = ").append(maxDataFilePos);
				buffer.append(", numInExistingDataFileRange = ").append(numInExistingDataFileRange);
			}
			buffer.append("]");
			return buffer.toString();
		}
	}

	public final class Summary {
		/**
		 * Field initialisers run before the constructor body, so this snapshots the list size when
		 * the summary is built.
		 */
		public long numSequences = list.size();
		public long numBlocks;
		public long numHoles;
		public long numOutOfOrder;
		public long numBadCompression;
		public long numInExistingDataFileRange;
		public long numSkipsUp;
		public long numBlocksLost;

		Summary() {
			long currentEnd = -1;
			for (Sequence s: list) {
				numBlocks += s.numBlocks;
				numHoles += s.numHoles;
				numOutOfOrder += s.numOutOfOrder;
				numBadCompression += s.numBadCompression;
				numInExistingDataFileRange += s.numInExistingDataFileRange;

				// numSkipsUp counts sequences with more than two blocks; diagnose() treats more
				// than one of these as suspect.
				if (s.numBlocks > 2) {
					numSkipsUp += 1;
				}
				// Sequences are taken in creation order and one that starts at or before the end
				// of the last accepted sequence has all its blocks counted as lost: with A
				// covering 0 to 500, a later B starting at 300 is lost, and C starting at 600 is
				// accepted and moves currentEnd to its own end.
				if (s.start > currentEnd){
					currentEnd = s.end;
				} else {
					numBlocksLost += s.numBlocks;
				}
				
			}
		}

		@Override
		public String toString() {
			StringBuffer buffer = new StringBuffer();
			buffer.append("Summary[");
			buffer.append("numSequences = ").append(numSequences);
			buffer.append(", numBlocks = ").append(numBlocks);
			buffer.append(", numHoles = ").append(numHoles);
			buffer.append(", numOutOfOrder = ").append(numOutOfOrder);
			if (!sourceSide) {
				buffer.append(", numBadCompression = ").append(numBadCompression);
				buffer.append(", numInExistingDataFileRange = ").append(numInExistingDataFileRange);
			}
			buffer.append(", numSkipsUp = ").append(numSkipsUp);
			buffer.append(", numBlocksLost = ").append(numBlocksLost);
			buffer.append("]");

			return buffer.toString();
		}
	}

	/**
	 * Cache of all block source MD5 file Ids - used to keep a quick index of all file Ids found in
	 * an archive that remains up-to-date while we diagnose the archive. Allows us to find duplicate
	 * blocks for dedupe estimates.
	 *
	 */
	public static final class DuplicateBlockCache {
		/**
		 * Persistent index keyed by each block's source strong checksum; values are packed by
		 * setLen and incrementCount.
		 */
		private final BplusTreeIndexFile fileIdIndex;

		private final BlockSizeTable blockSizes;
		private final BlockSizeTable duplicateBlockSizes;
		
		private int archiveBlocks;
		private long archiveBytes;
		private int archiveDuplicateBlocks;
		private long archiveDuplicateBytes;

		private long indexBlocks;
		private long indexBytes;
		private long totalBlocks;
		private long totalDuplicateBlocks;
		private long totalBytes;
		private long totalDuplicateBytes;
		private short archiveCount;

		private long currentGuid;
		private long lastCommitTs;

		public DuplicateBlockCache() throws IOException {
			String indexFile = "block.index";

			File f = new File(indexFile);
			// Any index file left in the working directory is deleted first, so each new cache
			// starts empty.
			f.delete();

			log.info("DuplicateBlockCache: INIT " + f.getAbsolutePath());

			fileIdIndex = new BplusTreeIndexFile(indexFile, 16);
			fileIdIndex.open();

			blockSizes = new BlockSizeTable();
			duplicateBlockSizes = new BlockSizeTable();
		}

		public void resetArchiveCounts(long currentGuid) {
			this.currentGuid = currentGuid;
			
			archiveCount++;
			
			archiveBlocks = 0;
			archiveBytes = 0;
			archiveDuplicateBlocks = 0;
			archiveDuplicateBytes = 0;
		}

		/*
		 * Only blocks with a common source size are indexed. Each source checksum maps to a value
		 * holding the backup length in the upper 32 bits and the number of times it was seen in the lower 32 bits.
		 */
		public final void addBlock(BackupBlock block) throws IOException {
			archiveBlocks++;
			totalBlocks++;
			final int backupLen = block.getBackupLength();
			
			archiveBytes += backupLen;
			totalBytes += backupLen;
			
			// Every block is recorded in the size table, but only source lengths of exactly 4, 32,
			// 128 or 512 KiB count as common and reach the index.
			boolean commonSize = blockSizes.addToBlockSizes(block);

			if (commonSize) {
				// currently only check commonSizes for duplicate partial values

				MD5Value key = block.getSourceStrongChecksum();
				
				long value;
				
				// First sighting stores the backup length in the upper half with count 0, then
				// increment gives 1; later sightings keep the first block's stored length and
				// raise the count, so a 3000-byte block seen twice holds 3000 shifted up 32 bits
				// with a count of 2.
				if (!fileIdIndex.containsKey(key)) {
					value = setLen(backupLen);
					indexBlocks++;
					indexBytes += backupLen;
				} else {
					value = fileIdIndex.getPosition(key);
					duplicateBlockSizes.addToBlockSizes(block);
					archiveDuplicateBlocks++;
					archiveDuplicateBytes += backupLen;
					totalDuplicateBlocks++;
					totalDuplicateBytes += backupLen;
				}
				
				value = incrementCount(value);

				// The index is told to commit at most once every five seconds; all other writes
				// pass false.
				boolean commit = shouldCommit();
				fileIdIndex.set(key, value, commit);
			}
		}

		private final boolean shouldCommit() {
			long now = System.currentTimeMillis();
			boolean due;
			// lastCommitTs starts at 0, so the first write always commits.
			if (now - lastCommitTs > 5000) {
				lastCommitTs = now;
				due = true;
			} else {
				due = false;
			}

			return due;
		}
		
		public final long getNumBlocks() {
			return indexBlocks;
		}

		public void logStats() {
			log.info("= DUPLICATE BLOCK STATS: totalBlocks=" + totalBlocks + ", totalBytes=" + totalBytes + ", indexBlocks=" + indexBlocks + ", " +
					"indexBytes=" + indexBytes + ", totalDuplicateBlocks=" + totalDuplicateBlocks + ", totalDuplicateBytes=" + totalDuplicateBytes + ", " +
					"archiveCount=" + archiveCount + ", currentGuid=" + currentGuid +
					", archiveBlocks=" + archiveBlocks + ", archiveBytes=" + archiveBytes + ", archiveDuplicateBlocks=" + archiveDuplicateBlocks +
					", archiveDuplicateBytes=" + archiveDuplicateBytes);

			log.info("BLOCK SIZES:");
			blockSizes.logInfo();

			log.info("DUPLICATE BLOCK SIZES:");
			duplicateBlockSizes.logInfo();
		}
	}

	private static long incrementCount(long value) {
		int count = getCount(value);
		count++;
		// Keeps the stored length in the upper 32 bits and replaces the lower 32 bits with the new
		// count.
		value = ((value & 0xffffffff00000000L) | count);

		return value;
	}
	
	private static int getCount(long value) {
		// The cast keeps only the lower 32 bits, which hold the count.
		int count = (int) value;
		
		return count;
	}
	
	private static long setLen(int len) {
		// Places the length in the upper 32 bits, leaving a count of zero in the lower half.
		long value = (((long)len) << 32);
		
		return value;
	}
	
	/**
	 * Histogram of blocks by exact source length, one bucket per BlockSize indexed by ordinal;
	 * each bucket counts blocks and sums their backup lengths.
	 */
	private static final class BlockSizeTable {
		private final BlockSizeBucket[] blockSizes;

		private enum BlockSize {
			/**
			 * Sizes are matched by exact equality, so a 4095-byte block falls into other, whose
			 * Integer.MAX_VALUE size is never matched directly.
			 */
			kb4(1024 * 4), kb8(1024 * 8), kb32(1024 * 32), kb64(1024 * 64), kb128(1024 * 128), kb256(1024 * 256), kb512(1024 * 512), other(Integer.MAX_VALUE);

			private final int size;

			BlockSize(int size) {
				this.size = size;
			}
		}

		private BlockSizeTable() {
			BlockSize[] values = BlockSize.values();
			
			blockSizes = new BlockSizeBucket[values.length];
			for (BlockSize blockSize : values) {
				blockSizes[blockSize.ordinal()] = new BlockSizeBucket(blockSize);
			}
		}

		private final class BlockSizeBucket {
			private final BlockSize blockSize;
			private int num;
			private long total;

			public BlockSizeBucket(BlockSize blockSize) {
				this.blockSize = blockSize;
			}

			@Override
			public String toString() {
				return "BlockSizeBucket [" + blockSize + ", num=" + num + ", total=" + total + "]";
			}
		}

		private boolean addToBlockSizes(BackupBlock block) {
			boolean commonSize = false;

			// The return value tells addBlock whether the block is eligible for duplicate
			// checking; 8, 64 and 256 KiB are bucketed but return false.
			int len = block.getSourceLength();
			if (len == BlockSize.kb4.size) {
				addToBlockSizes(BlockSize.kb4, block);
				commonSize = true;
			} else if (len == BlockSize.kb8.size) {
				addToBlockSizes(BlockSize.kb8, block);
			} else if (len == BlockSize.kb32.size) {
				addToBlockSizes(BlockSize.kb32, block);
				commonSize = true;
			} else if (len == BlockSize.kb64.size) {
				addToBlockSizes(BlockSize.kb64, block);
			} else if (len == BlockSize.kb128.size) {
				addToBlockSizes(BlockSize.kb128, block);
				commonSize = true;
			} else if (len == BlockSize.kb256.size) {
				addToBlockSizes(BlockSize.kb256, block);
			} else if (len == BlockSize.kb512.size) {
				addToBlockSizes(BlockSize.kb512, block);
				commonSize = true;
			} else {
				addToBlockSizes(BlockSize.other, block);
			}

			return commonSize;
		}

		private void addToBlockSizes(BlockSize bs, BackupBlock block) {
			BlockSizeBucket bucket = blockSizes[bs.ordinal()];
			bucket.num++;
			bucket.total += block.getBackupLength();
		}

		private void logInfo() {
			// Logs one line per bucket in enum order: size name, block count, total backup bytes.
			for (int i = 0; i < blockSizes.length; i++) {
				BlockSizeBucket bs = blockSizes[i];
				log.info(bs.blockSize + ", " + bs.num + ", " + bs.total);
			}
		}
	}

}
