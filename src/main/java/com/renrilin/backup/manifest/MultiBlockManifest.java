package com.renrilin.backup.manifest;

import com.renrilin.exception.DebugException;
import com.renrilin.io.Control;
import com.renrilin.io.DataFile;
import com.renrilin.io.DataFileClosedException;
import com.renrilin.io.FileLockException;
import com.renrilin.io.FileUtility;
import com.renrilin.io.IDataFile;
import com.renrilin.io.IOUtil;
import com.renrilin.io.ProgressControl;
import com.renrilin.logging.Logger;
import com.renrilin.utils.Formatter;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Stopwatch;
import com.twmacinta.util.MD5;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Splits one block manifest across several folders. Each folder is named prefix plus the 19-digit
 * starting block number and is reached through a Pointer. Pointers are kept sorted with the
 * highest start first.
 */
public abstract class MultiBlockManifest<T extends IBlockManifest> implements IBlockManifest {
	private static final Logger log = Logger.getLogger(MultiBlockManifest.class.getName());

	private final PointerMonitor pointerMonitor = new PointerMonitor();
	private final long id;
	private final boolean tempMode;
	private final File manifestPath;
	private final String prefix;
	private final int prefixLen;
	private final String folderPattern;

	private Pointer[] pointers;
	private IBlockManifestHandler handler;
	private boolean open;

	/**
	 * Scans the manifest path at once. This may delete folders lacking cpbmf and create a block 0
	 * folder.
	 */
	public MultiBlockManifest(String manifestPath, boolean tempMode, long id) {
		this.id = id;
		this.tempMode = tempMode;
		this.manifestPath = new File(manifestPath);
		this.prefix = (tempMode ? TEMP_PREFIX : "") + "cpbf";
		this.prefixLen = prefix.length();
		// Matches only folders of this mode: "cpbf" plus 19 digits, or "~cpbf" plus 19 digits in
		// temp mode. Folders of the other mode are neither loaded nor deleted.
		this.folderPattern = prefix + "\\d{" + FILENAME_PAD_LEN + "}";

		initPointers();
	}

	public MultiBlockManifest(String manifestPath, long id) {
		this(manifestPath, false, id);
	}

	protected long getId() {
		return id;
	}

	/**
	 * Initialize pointers from the valid folders found in the manifest path. If none are found, a pointer for block 0 is
	 * created.
	 */
	private void initPointers() {
		List<Pointer> list = new ArrayList<Pointer>();

		List<File> folders = getValidFolders();
		if (folders.size() > 0) {
			for (File folder : folders) {
				String name = folder.getName();
				try {
					// The digits after the prefix are the starting block number. Nineteen digits
					// above Long.MAX_VALUE throw NumberFormatException, and that folder is skipped
					// but left on disk.
					long blockNumber = Long.valueOf(name.substring(prefixLen));
					Pointer pointer = newPointer(blockNumber, folder.getPath());
					list.add(pointer);
				} catch (NumberFormatException e) {
					log.warn("Invalid block number for " + " folder " + folder + ", e=" + e + ", " + this);
				}
			}
		} else {
			// 0 block pointer
			String folder = makeFolder(0L);
			Pointer firstPointer = newPointer(0L, folder);
			firstPointer.tagFolder(id);
			list.add(firstPointer);
		}

		setPointersArray(list);
	}

	/**
	 * Returns a copy of the pointers.
	 * 
	 * @return A copy of the pointers.
	 */
	protected final Pointer[] getCopyOfPointers() {
		// The array is only ever replaced, never changed in place, so a copy taken under the
		// monitor is a stable snapshot to iterate without holding the lock.
		synchronized (pointerMonitor) {
			Pointer[] copy = new MultiBlockManifest.Pointer[pointers.length];
			System.arraycopy(pointers, 0, copy, 0, pointers.length);
			return copy;
		}
	}

	/**
	 * Returns a copy of the pointers located and opened.
	 * 
	 * @return A copy of the pointers located and opened.
	 */
	protected final Pointer[] getOpenCopyOfPointers() throws IOException {
		final Pointer[] copy = getCopyOfPointers();

		for (final Pointer pointer : copy) {
			pointer.open();
		}
		return copy;
	}

	/**
	 * Sets pointers from list param. The list is sorted with block with highest number, latest block, first. Pointers
	 * array is then converted from list.
	 * 
	 * @param list
	 *            List containing pointers.
	 */
	private void setPointersArray(List<Pointer> list) {

		synchronized (pointerMonitor) {
			// Sorted highest block number first, so index 0 is always the latest pointer and the
			// last index is the earliest. getOpenLatestPointer, getEarliestPointer and the
			// first-match scan in getOpenPointer all rely on this order.
			Collections.sort(list, Collections.<Pointer> reverseOrder());

			// Replaces the array as a whole. Snapshots handed out earlier keep the old pointers.
			pointers = list.<Pointer> toArray(new MultiBlockManifest.Pointer[list.size()]);
		}
	}

	/**
	 * Used when appending a new block manifest to add to pointers array copy, sort and save new round of pointers.
	 * 
	 * @param newPointer
	 *            New pointer
	 */
	private void appendPointer(final Pointer newPointer) {
		synchronized (pointerMonitor) {
			// The new pointer is sorted into place, so it becomes the latest pointer only if its
			// start is the highest.
			final List<Pointer> list = new ArrayList<Pointer>(pointers.length + 1);
			for (int i = 0; i < pointers.length; i++) {
				list.add(pointers[i]);
			}
			list.add(newPointer);

			setPointersArray(list);
		}
	}

	/**
	 * Used when deleting a block BMF. Iterates through pointers array and removes pointer in question.
	 * 
	 * @param pointerToRemove
	 *            Pointer to remove
	 */
	private void removePointer(final Pointer pointerToRemove) {
		synchronized (pointerMonitor) {
			final List<Pointer> list = new ArrayList<Pointer>(pointers.length - 1);

			for (int i = 0; i < pointers.length; i++) {
				Pointer pointer = pointers[i];

				// Matches by block number, so every pointer sharing that start is removed.
				if (pointer.blockNumber != pointerToRemove.blockNumber) {
					list.add(pointer);
				}
			}

			setPointersArray(list);
		}
	}

	/**
	 * Checks path and locates folders then sees if each folder is valid. Deletes invalid folders.
	 */
	private List<File> getValidFolders() {
		final List<File> validFolders = new ArrayList<File>();

		File[] folders = manifestPath.listFiles(new FolderFilter());

		if (folders != null && folders.length > 0) {
			for (int i = 0; i < folders.length; i++) {
				File folder = folders[i];

				if (isFolderValid(folder)) {
					validFolders.add(folder);
				} else {
					log.warn("Missing file(s) in folder! Removing folder! " + folder + ", " + this);
					// Any matching folder without a cpbmf file is deleted during every pointer
					// scan, including scans from the constructor and from reloadPointers.
					FileUtility.deleteAll(folder);
				}
			}
		}
		return validFolders;
	}

	/**
	 * Checks to see that folder is valid. Currently only makes sure the bmf file exists.
	 * 
	 * @param folder
	 *            BMF folder
	 * @return True if folder is valid, false if invalid
	 */
	protected boolean isFolderValid(File folder) {
		boolean valid = false;

		String path = folder.getPath();

		// Only the cpbmf file decides validity; no other file in the folder is checked.
		File bmfFile = new File(path + "/cpbmf");

		if (bmfFile.exists()) {
			valid = true;
		}
		return valid;
	}

	/**
	 * Adds another block manifest once the block number gap or the number of records exceeds its limit.
	 * 
	 * @param startingBlockNumber
	 *            Block number
	 */
	protected final void startAnotherBlockManifest(long startingBlockNumber) throws IOException {
		final String folder = makeFolder(startingBlockNumber);

		log.info("Starting another block manifest. " + folder + "; " + this);

		final Pointer newPointer = newPointer(startingBlockNumber, folder);
		// The handler is set and the folder tagged before the pointer is published, so other
		// threads never see it without a handler.
		newPointer.blockManifest.setModifiedHandler(handler);
		newPointer.tagFolder(id);
		appendPointer(newPointer);

		// open the new pointer
		newPointer.open();
	}

	/**
	 * Removes block archive
	 * 
	 * @param pointer
	 *            Pointer for block archive to delete
	 */
	protected final void removeBlockManifest(Pointer pointer) throws IOException {
		pointer.delete();
		removePointer(pointer);

		// The manifest must always have at least one pointer. If the last one is removed, a block
		// 0 folder is recreated from disk.
		if (getNumberOfPointers() == 0) {
			// recreate earliest pointer
			initPointers();
			open();
		}
	}

	/**
	 * Returns earliest pointer, this would be the pointer with lowest block number value. Method is used to get the
	 * initial block number and initial pointer. Earliest pointer is always at the end of pointers array.
	 * 
	 * @return Earliest pointer
	 */
	protected final Pointer getEarliestPointer() {
		final Pointer pointer;

		synchronized (pointerMonitor) {
			int len = pointers.length;
			if (len > 0) {
				pointer = pointers[len - 1];
			} else {
				pointer = null;
			}
		}
		return pointer;
	}

	/**
	 * Returns latest pointer, this would be the pointer with highest block number value. Method is used to get the next
	 * block number and last block number. Latest pointer is always at 0 position in pointers array.
	 * 
	 * @return Latest pointer
	 */
	protected final Pointer getOpenLatestPointer() throws IOException {
		final Pointer pointer;
		synchronized (pointerMonitor) {
			int len = pointers.length;
			if (len > 0) {
				pointer = pointers[0];
			} else {
				pointer = null;
			}
		}
		if (pointer != null) {
			pointer.open();
		}
		return pointer;
	}

	/**
	 * Returns open pointer that matches params criteria.
	 * 
	 * @param blockNumber
	 *            Block number we are looking for
	 * @return Correct Pointer match or null if no Pointer match was found
	 */
	protected final Pointer getOpenPointer(long blockNumber) throws IOException {
		Pointer pointer = null;
		synchronized (pointerMonitor) {
			for (int i = 0; i < pointers.length; i++) {
				Pointer testPtr = pointers[i];

				// The array runs from highest to lowest start, so the first pointer whose start is
				// at or below the requested block owns it. For example, with starts 20000, 5000
				// and 0, block 7000 resolves to the 5000 pointer. A block below the lowest start
				// returns null.
				if (blockNumber >= testPtr.blockNumber) {
					// first one found
					pointer = testPtr;
					break;
				}
			}
		}
		if (pointer != null) {
			pointer.open();
		}
		return pointer;
	}

	/**
	 * Resets starting block number and pointer.
	 * 
	 * @param initialBlockNumber
	 *            Initial block number
	 * @throws BlockManifestRuntimeException
	 *             If we try to reset initial pointer while records are present in BMF
	 */
	public final synchronized void resetInitialPointer(long initialBlockNumber) throws IOException {
		// Resetting is only allowed while every manifest is empty. Otherwise records would be lost
		// with the deleted folders.
		if (_getNumRecords() > 0L) {
			throw new BlockManifestRuntimeException("BMF-ERROR: resetInitialPointer(): INVALID!! RECORDS EXIST!! " + this);
		}
		// Resetting to the current initial block would delete and recreate an empty folder for
		// nothing, so it is skipped.
		if (initialBlockNumber == getInitialBlockNumber()) {
			// block number is same, skip deleting and recreating
			log.info("Same initial block number, skip resetting initial pointer. " + this);
		} else {
			log.info("Resetting initial pointer! - initialBlockNumber=" + initialBlockNumber);

			// Every existing folder is deleted. The new one needs its cpbmf file in place before
			// reloadPointers, because the rescan deletes folders lacking it.
			deletePointers();

			final String folder = makeFolder(initialBlockNumber);

			Pointer newPointer = newPointer(initialBlockNumber, folder);
			newPointer.blockManifest.setModifiedHandler(handler);
			// open and close to make sure the file is created
			newPointer.open();
			newPointer.close();

			// Rebuilds the array from disk rather than inserting newPointer, so only folders that
			// pass isFolderValid survive.
			reloadPointers();
		}
	}

	/**
	 * Returns block number from Pointer with lowest block number.
	 * 
	 * @return Initial block number
	 * @throws BlockManifestRuntimeException
	 *             If pointer search returns a null Pointer
	 */
	public final synchronized long getInitialBlockNumber() {
		// The array always holds at least block 0 after initPointers, so null here means the array
		// was emptied.
		Pointer pointer = getEarliestPointer();
		if (pointer == null) {
			throw new BlockManifestRuntimeException("BMF-ERROR: getInitialBlockNum(): UNEXPECTED! Earliest pointer is NULL! "
					+ this);
		}

		return pointer.blockNumber;
	}

	/**
	 * Reloads pointers, closes then reloads
	 * 
	 * @throws IOException
	 *             IO exception
	 */
	public final synchronized void reloadPointers() throws IOException {
		// Open manifests are closed before the array is replaced, because the old pointers are no
		// longer reachable afterwards to be closed.
		close();
		initPointers();
		open();
	}

	/**
	 * Sets modified handler to listen for BMF events.
	 * 
	 * @param handler
	 *            Modified handler
	 */
	@Override
	public void setModifiedHandler(IBlockManifestHandler handler) {
		this.handler = handler;

		// Stored so that pointers created later by startAnotherBlockManifest and
		// resetInitialPointer receive the same handler.
		final Pointer[] pointers = getCopyOfPointers();

		for (int i = 0; i < pointers.length; i++) {
			final Pointer pointer = pointers[i];
			pointer.blockManifest.setModifiedHandler(handler);
		}
	}

	@Override
	public synchronized IDataFile open() throws FileNotFoundException, FileLockException, IOException {
		// Only sets the flag; each pointer's block manifest is opened lazily on first use through
		// Pointer.open.
		open = true;
		return this;
	}

	@Override
	public void close() {
		// The flag is cleared before the pointers are closed, so later Pointer.open calls no
		// longer reopen them.
		open = false;

		Pointer[] pointers = getCopyOfPointers();

		for (int i = 0; i < pointers.length; i++) {
			Pointer pointer = pointers[i];
			pointer.close();
		}
	}

	@Override
	public void checkOpen() throws DataFileClosedException {
		try {
			// Only the latest manifest is checked, and it is opened on demand first.
			Pointer pointer = getOpenLatestPointer();
			if (pointer != null) {
				pointer.blockManifest.checkOpen();
			}
		} catch (IOException e) {
			throw new DataFileClosedException("IOException during checkOpen()! " + e + ", " + this);
		}
	}

	/**
	 * Clears blocks of all values. Calls delete method and reloads pointers.
	 * 
	 * @throws IOException
	 *             IO exception
	 */
	@Override
	public synchronized void clear() throws IOException {
		delete();

		reloadPointers();
	}

	/**
	 * Deletes blocks
	 * 
	 * @return True if success
	 */
	@Override
	public synchronized boolean delete() {
		return deletePointers();
	}

	/**
	 * Deletes block manifest folders.
	 * 
	 * @return True if success
	 */
	protected boolean deletePointers() {
		boolean ok = true;
		synchronized (pointerMonitor) {
			for (int i = 0; i < pointers.length; i++) {
				Pointer pointer = pointers[i];
				// delete() is called before the && so every pointer is attempted even after one
				// fails. The result is false if any deletion failed.
				ok = pointer.delete() && ok;
			}
		}
		return ok;
	}

	/**
	 * Checks if the BMF of every pointer exists
	 * 
	 * @return True if all BMFs exist
	 */
	@Override
	public boolean exists() {
		boolean exists = true;

		final Pointer[] pointers = getCopyOfPointers();
		for (int i = 0; i < pointers.length; i++) {
			final Pointer pointer = pointers[i];

			exists = exists && pointer.blockManifest.exists();
		}

		return exists;
	}

	@Override
	public final File getPath() {
		return manifestPath;
	}

	@Override
	public synchronized void reset() throws IOException {
		final Pointer[] pointers = getOpenCopyOfPointers();

		for (int i = 0; i < pointers.length; i++) {
			Pointer pointer = pointers[i];
			pointer.blockManifest.reset();
		}
	}

	@Override
	public long length() {
		long length = 0;

		Pointer[] pointers = getCopyOfPointers();

		for (int i = 0; i < pointers.length; i++) {
			Pointer pointer = pointers[i];

			length += pointer.blockManifest.length();
		}
		return length;
	}

	@Override
	public final boolean canWrite() {
		boolean canWrite = true;

		final Pointer[] pointers = getCopyOfPointers();
		for (int i = 0; i < pointers.length; i++) {
			final Pointer pointer = pointers[i];
			canWrite = canWrite && pointer.blockManifest.canWrite();
		}
		return canWrite;
	}

	/**
	 * Runs through BMFs and truncates records.
	 * 
	 * @param numberToRemove
	 *            Number of records to remove
	 * @throws IOException
	 *             IO exception
	 */
	@Override
	public synchronized void truncateRecords(long numberToRemove) throws IOException {
		long numRemoved = 0L;

		final Pointer[] copy = getOpenCopyOfPointers();
		for (int i = 0; i < copy.length; i++) {
			final Pointer pointer = copy[i];

			final long numRecords = pointer.blockManifest.getNumRecords();

			// Latest manifests are truncated first. Each manifest is asked for the whole remaining
			// count, and numRemoved advances by the count read before truncating. For example,
			// removing 150 when the latest holds 100 then asks the next manifest for 50.
			long numToRemoveInThisFile = numberToRemove - numRemoved;
			pointer.blockManifest.truncateRecords(numToRemoveInThisFile);

			// check if remove block
			if (pointer.blockNumber > 0L && pointer.blockManifest.getNumRecords() == 0L) {
				// remove block archive
				removeBlockManifest(pointer);
			}

			numRemoved += numRecords;
			if (numRemoved >= numberToRemove) {
				break;
			}
		}
	}

	@Override
	public synchronized void truncateAfterBlockNumber(long blockNumber) throws IOException {
		final Pointer[] pointers = getOpenCopyOfPointers();

		for (int i = 0; i < pointers.length; i++) {
			Pointer pointer = pointers[i];

			// Manifests starting after the block are dropped whole. Only a manifest holding the
			// block is cut inside; manifests ending earlier are untouched.
			if (pointer.blockNumber > blockNumber) {
				removeBlockManifest(pointer);
			} else if (pointer.blockManifest.containsBlock(blockNumber)) {
				pointer.blockManifest.truncateAfterBlockNumber(blockNumber);
			}
		}
	}

	/**
	 * If BMF is locked will return true.
	 * 
	 * @return True if BMF is locked
	 */
	@Override
	public boolean isLocked() {
		boolean locked = true;

		Pointer[] pointers = getCopyOfPointers();

		for (int i = 0; i < pointers.length; i++) {
			Pointer pointer = pointers[i];

			locked = locked && pointer.blockManifest.isLocked();
		}
		return locked;
	}

	/**
	 * Checks to see if block exists.
	 * 
	 * @param blockNumber
	 *            Block number
	 * @return True if found block
	 */
	@Override
	public synchronized boolean containsBlock(long blockNumber) throws IOException {
		final boolean containsBlock;

		Pointer pointer = getOpenPointer(blockNumber);
		if (pointer != null) {
			containsBlock = pointer.blockManifest.containsBlock(blockNumber);
		} else {
			logNullPointer("containsBlock(): blockNumber=" + blockNumber);
			containsBlock = false;
		}

		return containsBlock;
	}

	/**
	 * Gets the checksum from BMF
	 * 
	 * @return Checksum byte array
	 */
	@Override
	public synchronized byte[] generateChecksum() throws IOException {
		final MD5 md5 = new MD5();
		populateChecksum(md5);

		return md5.getValue();
	}

	/**
	 * 
	 * Finds checksum and populates into the MD5
	 * 
	 * @param md5
	 *            MD5 object. This object gets updated with checksum
	 */
	@Override
	public void populateChecksum(MD5 md5) throws IOException {
		final Pointer[] pointers = getOpenCopyOfPointers();

		// Fed from the earliest pointer to the latest, matching the record numbering order.
		// Reversing this loop changes the checksum produced for the same data.
		for (int i = pointers.length - 1; i >= 0; i--) {
			Pointer pointer = pointers[i];

			pointer.blockManifest.populateChecksum(md5);
		}
	}

	/**
	 * Dumps BMF by given timestamp
	 * 
	 * @param timestamp
	 *            Timestamp
	 */
	@Override
	public void dumpBMF(long timestamp) throws IOException {
		final Pointer[] pointers = getOpenCopyOfPointers();

		for (int i = 0; i < pointers.length; i++) {
			Pointer pointer = pointers[i];

			pointer.blockManifest.dumpBMF(timestamp);
		}
	}

	/**
	 * Dumps BMF using the given extension
	 * 
	 * @param ext
	 *            extension
	 */
	@Override
	public void dumpBMF(String ext) throws IOException {
		final Pointer[] pointers = getOpenCopyOfPointers();

		for (int i = 0; i < pointers.length; i++) {
			Pointer pointer = pointers[i];

			pointer.blockManifest.dumpBMF(ext);
		}
	}

	@Override
	public final void dumpHeader(Logger log, OutputStream out) throws IOException {
		final Pointer pointer = getOpenLatestPointer();

		if (pointer != null) {
			pointer.blockManifest.dumpHeader(log, out);
		}
	}

	@Override
	public final synchronized void addBlockRecord(BlockRecord blockRecord) throws IOException {
		addBlockRecord(blockRecord, false);
	}

	@Override
	public final synchronized void addExistingBlockRecord(BlockRecord blockRecord) throws IOException {
		addBlockRecord(blockRecord, true);
	}

	/**
	 * Adds block record to BMF
	 * 
	 * @param blockRecord
	 *            Block record
	 * @param existing
	 *            Whether the block record exists
	 * @throws BlockManifestRuntimeException
	 *             If pointer locator method returns a null
	 */
	private void addBlockRecord(BlockRecord blockRecord, boolean existing) throws IOException {
		Pointer pointer = getOpenLatestPointer();

		if (pointer == null) {
			throw new BlockManifestRuntimeException("BMF-ERROR: UNEXPECTED! Latest pointer is NULL during addBlockRecord()! "
					+ "blockRecord=" + blockRecord + ", " + this);
		}

		// Records are only appended to the latest manifest, so block numbers may never go below
		// its starting block.
		if (blockRecord.getBlockNumber() < pointer.blockNumber) {
			throw new BlockManifestRuntimeException(
					"BMF-ERROR: INVALID BLOCK NUMBER! Block number is smaller than latest block archive! " + "blockRecord="
							+ blockRecord + ", pointer=" + pointer + ", " + this);
		}

		// A new manifest starts at this record's block number and becomes the latest pointer. The
		// record is then re-added through the public synchronized methods, which re-enter on the
		// same lock, so it lands in the new manifest.
		if (shouldStartAnotherPointer(pointer, blockRecord, existing)) {
			startAnotherBlockManifest(blockRecord.getBlockNumber());

			if (existing) {
				addExistingBlockRecord(blockRecord);
			} else {
				addBlockRecord(blockRecord);
			}
		} else if (existing) {
			pointer.blockManifest.addExistingBlockRecord(blockRecord);
		} else {
			pointer.blockManifest.addBlockRecord(blockRecord);
		}
	}

	/**
	 * Checks to see if we need to start another BMF
	 * 
	 * @param pointer
	 *            Pointer
	 * @param blockRecord
	 *            Block record
	 * @param existing
	 *            If block exists
	 * @return Returns true if another BMF should be started
	 */
	protected boolean shouldStartAnotherPointer(Pointer pointer, BlockRecord blockRecord, boolean existing)
			throws IOException {
		// Existing records start a new manifest when they jump more than MAX_BLOCK_NUMBER_GAP past
		// the last block. For example, last block 5000 and new block 15001 gives gap 10001, so a
		// new manifest is started. New records start one once the latest holds 165000000 records.
		boolean shouldStart = true;
		if (existing) {
			long blockNumber = blockRecord.getBlockNumber();
			long lastBlockNumber = pointer.blockManifest.getLastBlockNum();
			long gap = blockNumber - lastBlockNumber;
			if (gap <= MAX_BLOCK_NUMBER_GAP) {
				shouldStart = false;
			}
			if (shouldStart) {
				log.info("MAX GAP REACHED. Starting another BMF. " + "blockNumber=" + blockNumber + ", lastBlockNumber="
						+ lastBlockNumber + ", gap=" + gap + ", pointer=" + pointer + ", blockRecord=" + blockRecord + ", "
						+ this);
			}
		} else {
			// max number of records a single BMF may hold
			if (pointer.blockManifest.getNumRecords() < 165000000L) {
				shouldStart = false;
			}
			if (shouldStart) {
				log.info("Max number of BMF records reached. Starting another BMF. " + "pointer=" + pointer + ", blockRecord="
						+ blockRecord + ", " + this);
			}
		}
		return shouldStart;
	}

	/**
	 * Gets block record index once correct BMF is located
	 * 
	 * @param blockNumber
	 *            Block number
	 * @return Block record
	 */
	@Override
	public BlockRecord getBlockRecordIndex(long blockNumber) throws IOException {
		final BlockRecord blockRecord;

		Pointer pointer = getOpenPointer(blockNumber);
		if (pointer != null) {
			blockRecord = pointer.blockManifest.getBlockRecordIndex(blockNumber);
		} else {
			logNullPointer("getBlockRecordIndex(): blockNumber=" + blockNumber);
			blockRecord = null;
		}

		return blockRecord;
	}

	/**
	 * Gets block record once correct BMF is located
	 * 
	 * @param blockNumber
	 *            Block number
	 * @return Block record
	 */
	@Override
	public synchronized BlockRecord getBlockRecord(long blockNumber) throws IOException {
		final BlockRecord blockRecord;

		Pointer pointer = getOpenPointer(blockNumber);
		if (pointer != null) {
			blockRecord = pointer.blockManifest.getBlockRecord(blockNumber);
		} else {
			logNullPointer("getBlockRecord(): blockNumber=" + blockNumber);
			blockRecord = null;
		}

		return blockRecord;
	}

	/**
	 * Iterates over the pointers array and finds the correct RecordLocator for the record number.
	 * 
	 * @param overallRecordNum
	 *            Record number
	 * @return RecordLocator Record locator
	 * @throws BlockManifestRuntimeException
	 *             If method fails to locate record number
	 */
	protected final RecordLocator findRecordNumber(long overallRecordNum) throws IOException {
		long start = 0L;
		synchronized (pointerMonitor) {
			// Walks from the earliest pointer to the latest and sums record counts, so overall
			// record numbers count up through the manifests in block order. For example, with
			// counts 100 (start 0) and 50 (start 5000), overall record 120 maps to the second
			// pointer at local record 20. A number at or past the total throws.
			for (int i = pointers.length - 1; i >= 0; i--) {
				Pointer pointer = pointers[i];

				pointer.open();

				long numRecords = pointer.blockManifest.getNumRecords();
				if (overallRecordNum < start + numRecords) {
					long recordNum = overallRecordNum - start;

					return new RecordLocator(pointer, recordNum);
				}

				start += numRecords;
			}
		}
		throw new BlockManifestRuntimeException("BMF-ERROR: UNEXPECTED! Failed to locate record num! overallRecordNum="
				+ overallRecordNum);
	}

	@Override
	public synchronized BlockRecord getBlockRecordForRecordNum(long overallRecordNum) throws IOException {
		RecordLocator recordLocator = findRecordNumber(overallRecordNum);

		return recordLocator.pointer.blockManifest.getBlockRecordForRecordNum(recordLocator.recordNumberInPointer);
	}

	/**
	 * Gets the last block number from the latest Pointer
	 * 
	 * @return Block number
	 * @throws BlockManifestRuntimeException
	 *             If the latest Pointer is null
	 */
	@Override
	public synchronized long getLastBlockNum() throws IOException {
		Pointer pointer = getOpenLatestPointer();

		if (pointer == null) {
			throw new BlockManifestRuntimeException("BMF-ERROR: getLastBlockNum(): UNEXPECTED! Latest pointer is NULL! "
					+ this);
		}
		return pointer.blockManifest.getLastBlockNum();
	}

	/**
	 * Calls getNextBlockNum() method from latest Pointer.
	 * 
	 * @return Block number
	 * @throws BlockManifestRuntimeException
	 *             If the latest Pointer is null
	 */
	@Override
	public synchronized long getNextBlockNum() throws IOException {
		Pointer pointer = getOpenLatestPointer();

		if (pointer == null) {
			throw new BlockManifestRuntimeException("BMF-ERROR: getNextBlockNum(): UNEXPECTED! Latest pointer is NULL! "
					+ this);
		}
		return pointer.blockManifest.getNextBlockNum();
	}

	@Override
	public synchronized long getNumRecords() throws IOException {
		return _getNumRecords();
	}

	/**
	 * Goes through pointers and returns number of records in total.
	 * 
	 * @return Number of records
	 */
	protected long _getNumRecords() throws IOException {
		long numRecords = 0L;
		synchronized (pointerMonitor) {
			for (int i = 0; i < pointers.length; i++) {
				Pointer pointer = pointers[i];

				pointer.open();

				numRecords += pointer.blockManifest.getNumRecords();
			}
		}

		return numRecords;
	}

	@Override
	public final synchronized long getNumSlots() throws IOException {
		long numSlots = 0L;
		synchronized (pointerMonitor) {
			for (int i = 0; i < pointers.length; i++) {
				Pointer pointer = pointers[i];

				pointer.open();

				numSlots += pointer.blockManifest.getNumSlots();
			}
		}

		return numSlots;
	}

	/**
	 * Returns number of block records that aren't removed.
	 * 
	 * @return Amount of records that aren't removed
	 */
	@Override
	public synchronized long getNumberOfNonRemovedRecords() throws IOException {
		long total = 0L;

		final Pointer[] pointers = getOpenCopyOfPointers();
		for (int i = 0; i < pointers.length; i++) {
			final Pointer pointer = pointers[i];

			total += pointer.blockManifest.getNumberOfNonRemovedRecords();
		}
		return total;
	}

	/**
	 * Removes block reference from BMF
	 * 
	 * @param blockNumber
	 *            Block number
	 * @return True if remove was successful
	 */
	@Override
	public synchronized boolean removeBlock(long blockNumber) throws IOException {
		final boolean removeBlock;

		Pointer pointer = getOpenPointer(blockNumber);
		if (pointer != null) {
			removeBlock = pointer.blockManifest.removeBlock(blockNumber);
		} else {
			logNullPointer("removeBlock(): blockNumber=" + blockNumber);
			removeBlock = false;
		}

		return removeBlock;
	}

	/**
	 * Removes the block located by the overall record number
	 */
	@Override
	public synchronized boolean removeBlockForRecordNumber(long overallRecordNum) throws IOException {
		RecordLocator recordLocator = findRecordNumber(overallRecordNum);

		return recordLocator.pointer.blockManifest.removeBlockForRecordNumber(recordLocator.recordNumberInPointer);
	}

	@Override
	public synchronized long verify(boolean deep, ProgressControl control) throws IOException {
		log.info("MBA: ===== Verifying blocks..." + this);
		Stopwatch st = new Stopwatch();

		long numRemoved = 0L;

		final Pointer[] pointers = getOpenCopyOfPointers();
		for (int i = 0; i < pointers.length; i++) {
			final Pointer pointer = pointers[i];

			numRemoved += pointer.blockManifest.verify(deep, control);
		}

		// Runs after each manifest's own verify, so the overlap counts use the record counts left
		// after verification.
		long numTruncated = verifyPointers(control);

		numRemoved += numTruncated;

		log.info("MBA: ===== DONE verifying blocks - time(ms)=" + st.stop() + ", numRemoved=" + numRemoved + ", " + this);

		return numRemoved;
	}

	/**
	 * Verify pointers, it goes through each pointer and compares with previous. Records that overlap the previous
	 * pointer's block number are truncated.
	 * 
	 * @param control
	 *            Control parameter
	 * @return Number of records truncated
	 */
	public synchronized long verifyPointers(Control control) throws IOException {
		log.info("MBA: ===== Verifying pointers..." + this);
		Stopwatch st = new Stopwatch();

		long numTruncated = 0L;

		Pointer previous = null;
		Pointer[] pointers = getOpenCopyOfPointers();

		for (int i = 0; i < pointers.length; i++) {
			// The control is checked once per pointer, not per record.
			if (control != null) {
				control.check();
			}

			Pointer pointer = pointers[i];

			if (previous != null) {
				long numRecords = pointer.blockManifest.getNumRecords();

				// previous is the pointer with the next higher start, because the array is
				// descending. Records are counted as covering consecutive block numbers from this
				// pointer's start. For example, a pointer at 0 holding 120 records, followed by
				// one at 100, gives diff 20, so 20 records are truncated.
				long diff = (pointer.blockNumber + numRecords) - previous.blockNumber;

				if (diff > 0L) {
					DebugException d = new DebugException(
							"verifyPointers(): Invalid number of records in pointer!  Truncating " + "diff=" + diff
									+ ", pointer=" + pointer + ", previous=" + previous + ", " + this);

					log.warn(d.getMessage(), d);

					pointer.blockManifest.truncateRecords(diff);

					numTruncated += diff;
				}
			}

			previous = pointer;
		}

		log.info("MBA: ===== DONE verifying pointers - time(ms)=" + st.stop() + ", numTruncated=" + numTruncated + ", "
				+ this);

		if (numTruncated > 0L) {
			logPointers();
		}

		return numTruncated;
	}

	/**
	 * Sets the keep state of the given block.
	 * 
	 * @param blockNumber
	 *            Block number
	 * @param keepState
	 *            Keep state
	 */
	@Override
	public synchronized void markAsKeep(long blockNumber, byte keepState) throws IOException {
		Pointer pointer = getOpenPointer(blockNumber);
		if (pointer != null) {
			pointer.blockManifest.markAsKeep(blockNumber, keepState);
		} else {
			logNullPointer("markAsInUse(): blockNumber=" + blockNumber);
		}
	}

	/**
	 * Removes reduction blocks from every BMF.
	 * 
	 * @param keepState
	 *            Keep state
	 * @param control
	 *            ProgressControl parameter
	 * @return Number of removed reduction blocks
	 */
	@Override
	public synchronized long removeReductionBlocks(byte keepState, ProgressControl control) throws IOException {
		log.info("MBA: ===== Removing reduction blocks..." + "keepState=" + keepState + ", " + this);
		Stopwatch st = new Stopwatch();

		long numRemoved = 0L;

		final Pointer[] pointers = getOpenCopyOfPointers();
		for (int i = 0; i < pointers.length; i++) {
			final Pointer pointer = pointers[i];

			numRemoved += pointer.blockManifest.removeReductionBlocks(keepState, control);
		}

		log.info("MBA: ===== DONE removing reduction blocks - time(ms)=" + st.stop() + ", numRemoved=" + numRemoved
				+ ", keepState=" + keepState + ", " + this);

		return numRemoved;
	}

	@Override
	public synchronized void writeBlockRecordForRecordNumber(BlockRecord blockRecord, long recordNum) throws IOException {
		RecordLocator recordLocator = findRecordNumber(recordNum);

		recordLocator.pointer.blockManifest.writeBlockRecordForRecordNumber(blockRecord, recordLocator.recordNumberInPointer);
	}

	//
	//
	// UTIL HELPER METHODS
	//
	//

	/**
	 * Makes folder for the given block number
	 * 
	 * @param blockNumber
	 *            Block number
	 * @return Path
	 */
	private String makeFolder(long blockNumber) {
		final String path = getManifestPath(getFolderName(prefix, blockNumber));

		File dir = new File(path);
		FileUtility.mkdir(dir);

		if (!dir.exists() || !dir.isDirectory()) {
			throw new BlockManifestRuntimeException("BMF-ERROR: Failed to make block archive directory! " + dir
					+ ", exists=" + dir.exists() + ", isDir=" + dir.isDirectory() + ", " + this);
		}
		return path;
	}

	/**
	 * Returns path to combine manifest path and given block number
	 * 
	 * @param path
	 * @return Path of combined manifest path and given block number
	 */
	protected final String getManifestPath(String path) {
		return manifestPath + "/" + path;
	}

	/**
	 * Returns folder name. Folder prefix + padded given block number
	 * 
	 * @param prefix
	 *            String prefix
	 * @param blockNumber
	 *            Block number
	 * @return Folder name
	 */
	private static final String getFolderName(String prefix, long blockNumber) {
		// Padded with PAD to FILENAME_PAD_LEN digits so the name matches folderPattern and parses
		// back with Long.valueOf.
		return prefix + Formatter.padString(String.valueOf(blockNumber), FILENAME_PAD_LEN, PAD, true);
	}

	/**
	 * Returns folder name generated by getFolderName() method
	 * 
	 * @param blockNumber
	 *            Block number
	 * @return Folder name
	 */
	public static final String getFolderName(long blockNumber) {
		// Always uses the permanent prefix, never the temp one.
		return getFolderName("cpbf", blockNumber);
	}

	/**
	 * Log warning if pointer is null
	 * 
	 * @param msg
	 *            Warning message
	 */
	protected final void logNullPointer(String msg) {
		log.warn("Pointer is NULL! " + msg + "; " + this);
	}

	/**
	 * Implemented by extending classes to create a pointer for the given block number and folder.
	 * 
	 * @param blockNumber
	 *            Block number
	 * @param folder
	 *            Folder string
	 * @return Pointer object
	 */
	protected abstract Pointer newPointer(long blockNumber, String folder);

	public final int getNumberOfPointers() {
		synchronized (pointerMonitor) {
			return pointers.length;
		}
	}

	/**
	 * Used for debugging. Logs each Pointer line by line.
	 */
	public final void logPointers() {
		synchronized (pointerMonitor) {
			log.info("== POINTERS == : " + this);
			for (int i = 0; i < pointers.length; i++) {
				Pointer pointer = pointers[i];

				log.info("" + pointer);
			}
		}
	}

	/**
	 * Removes leading ~ character from folder names.
	 * 
	 * @return True if makeFoldersPermanent is a success
	 */
	public final synchronized boolean makeFoldersPermanent() throws IOException {
		boolean ok = true;
		if (tempMode) {
			log.info("Making temp folders permanent. " + this);

			synchronized (pointerMonitor) {
				logPointers();

				for (int i = 0; i < pointers.length; i++) {
					Pointer pointer = pointers[i];

					File tmp = new File(pointer.folder);
					String folderName = tmp.getName();
					// A folder without the temp prefix is only logged and keeps its name.
					if (folderName.startsWith(TEMP_PREFIX)) {
						long numRecords = pointer.blockManifest.getNumRecords();

						// Closed before the rename or delete so the block manifest holds no open
						// files in the folder.
						pointer.close();

						// Empty temp manifests are deleted instead of being made permanent.
						if (numRecords > 0L) {
							// The permanent name is the temp name without its leading TEMP_PREFIX,
							// in the same parent folder.
							File real = new File(tmp.getParent() + "/" + folderName.substring(TEMP_PREFIX.length()));
							// An existing permanent folder with the same block number is replaced
							// by the temp one.
							if (real.exists()) {
								log.info("Real file exists while making temp folder permanent, deleting real=" + real + ", "
										+ this);
								FileUtility.deleteAll(real);
							}

							boolean renamed = tmp.renameTo(real);
							if (!renamed) {
								log.warn("FAILED TO RENAME TEMP POINTER FOLDER! " + pointer + ", " + this);
							}
							ok = ok && renamed;
						} else {
							log.info("NO RECORDS IN TEMP POINTER, DELETE! " + pointer + ", " + this);

							pointer.delete();
						}
					} else {
						log.warn("Pointer doesn't start with " + TEMP_PREFIX + "! " + pointer + ", " + this);
					}
				}
			}
			log.info("DONE making temp folders permanent. ok=" + ok + ", " + this);
		} else {
			log.warn("makeFoldersPermanent(): NOT IN TEMP MODE! " + this);
		}
		return ok;
	}

	@Override
	public String toString() {
		StringBuilder buffer = new StringBuilder();
		buffer.append(LangUtils.getClassShortName(getClass())).append("@").append(hashCode()).append("[ ");
		buffer.append("manifestPath = ").append(manifestPath);
		buffer.append(", open = ").append(open);
		if (pointers != null) {
			buffer.append(", #pointers = ").append(pointers.length);
		}
		buffer.append("]");
		return buffer.toString();
	}

	private static final String TEMP_PREFIX = "~";
	private static final char PAD = '0';

	/** Max gap between block numbers before another BMF is started. */
	private static final int MAX_BLOCK_NUMBER_GAP = 10000;
	/** Prefix of folders is "cpbf", prefix + 19 digits. The id is long, 19 characters and needs to be padded. */
	private static final int FILENAME_PAD_LEN = 19;

	/** Used internally to monitor access to pointers array. */
	private static final class PointerMonitor {
	}

	/**
	 * A pointer paired with the record number local to that pointer's block manifest, as produced
	 * by findRecordNumber.
	 */
	protected final class RecordLocator {
		final Pointer pointer;
		final long recordNumberInPointer;

		public RecordLocator(Pointer pointer, long recordNumberInPointer) {
			this.pointer = pointer;
			this.recordNumberInPointer = recordNumberInPointer;
		}
	}

	/**
	 * Filter out all other files. It is simply looking for a pattern match of <PREFIX><19DIGITS>
	 * 
	 * 
	 */
	private final class FolderFilter implements FileFilter {
		@Override
		public final boolean accept(File pathname) {
			final String name = pathname.getName();

			return pathname.isDirectory() && name.matches(folderPattern);
		}
	}

	/**
	 * Pointer to a block manifest folder, ordered by its starting block number. The block manifest is opened on demand.
	 */
	protected final class Pointer implements Comparable<Pointer> {
		boolean pointerOpen;
		final String folder;
		final long blockNumber;
		final T blockManifest;

		public Pointer(String folder, long blockNumber, T blockManifest) {
			this.folder = folder;
			this.blockNumber = blockNumber;
			this.blockManifest = blockManifest;
		}

		protected void open() throws IOException {
			// A pointer is opened only while the outer manifest is open. Once close() clears the
			// flag, the get-open helpers hand back pointers whose block manifest stays closed.
			if (open && !pointerOpen) {
				DataFile.open(blockManifest);
				pointerOpen = true;
			}
		}

		protected void close() {
			if (pointerOpen) {
				pointerOpen = false;
				DataFile.close(blockManifest);
			} else if (log.isTraceEnabled()) {
				log.trace("Pointer already closed. " + this);
			}
		}

		public boolean delete() {
			close();
			boolean deleted = blockManifest.delete();

			File f = new File(folder);
			// The folder itself is removed only when nothing else remains in it. The result is
			// false if that directory delete fails.
			if (f.exists() && FileUtility.isEmptyDirectory(f)) {
				deleted = f.delete() && deleted;
			}
			return deleted;
		}

		/**
		 * Tag folder with id so we know who the owner is.
		 * 
		 * @param id
		 *            Tag id
		 */
		protected void tagFolder(long id) {
			// An id of zero or less skips tagging. The tag is a file named by the id that holds
			// the folder name, and a write failure is only logged.
			if (id > 0L) {
				String idPath = folder + "/" + id;

				FileOutputStream out = null;
				try {
					out = new FileOutputStream(idPath);
					out.write(getFolderName(prefix, blockNumber).getBytes());
				} catch (Exception e) {
					log.warn("Failed to tag block folder! idPath=" + idPath);
				} finally {
					IOUtil.close(out);
				}
			}
		}

		@Override
		public final int compareTo(Pointer another) {
			long thisVal = this.blockNumber;
			long anotherVal = another.blockNumber;
			// Compared explicitly rather than by subtraction, so very large or negative block
			// numbers cannot overflow the result.
			return (thisVal < anotherVal ? -1 : (thisVal == anotherVal ? 0 : 1));
		}

		@Override
		public String toString() {
			StringBuilder buffer = new StringBuilder();
			buffer.append(LangUtils.getClassShortName(getClass())).append("@").append(hashCode()).append("[ ");
			buffer.append("blockNumber = ").append(blockNumber);
			buffer.append(", pointerOpen = ").append(pointerOpen);
			buffer.append(", blockManifest = ").append(blockManifest);
			buffer.append("]");
			return buffer.toString();
		}
	}
}
