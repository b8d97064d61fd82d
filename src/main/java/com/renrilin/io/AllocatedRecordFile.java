package com.renrilin.io;

import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.logging.Logger;
import com.renrilin.utils.ByteArray;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * This RecordFile implementation pre-allocates space so that writing individual records doesn't require constantly
 * expanding the underlying storage. This class allocates on open() and truncate(). When it adds a record beyond the
 * last available slot, it allocates more space.
 */
public class AllocatedRecordFile extends RecordFile {
	/**
	 * Offset 0 of the header holds numRecords as a long, so the constructor rejects any header
	 * smaller than these 8 bytes.
	 */
	private static final long HEADER_SIZE = 8;
	protected static final byte EMPTY_BYTE = (byte) 0xFF;
	private static final Logger log = Logger.getLogger(AllocatedRecordFile.class.getName());

	/** the number of bytes to allocate each time the file is expanded */
	private final int allocateSize;
	private final byte[] emptyRecord;

	/** The number of slots allocated in the file (# records or more) */
	private long numSlots;

	/**
	 * Constructs a RecordFile object with the given settings, but does not initialize. See RecordFile(,,) for more info
	 * about these arguments
	 * 
	 * @param allocateSize
	 *            Whenever the file is expanded by adding a record past the last slot, this is the number of bytes to
	 *            add to the file. allocateSize must be >= recordSize and a multiple of recordSize
	 */
	public AllocatedRecordFile(String filename, int recordSize, int allocateSize, int headerSize) {
		super(filename, recordSize, headerSize);
		if (headerSize < HEADER_SIZE) {
			throw new DebugRuntimeException("INVALID headerSize=" + headerSize + ", Must be at least " + HEADER_SIZE
					+ " bytes!, path=" + filename);
		}
		// Growth must add whole slots, e.g. recordSize 16 with allocateSize 4096 adds 256 slots;
		// 4000 would leave a partial slot and is rejected.
		if (allocateSize < recordSize || (allocateSize % recordSize) != 0) {
			throw new DebugRuntimeException("INVALID allocateSize=" + allocateSize + ", recordSize=" + recordSize
					+ ", path=" + filename);
		}
		this.allocateSize = allocateSize;
		// This runs from the constructor, so an override of getEmptyRecord() executes before any
		// subclass fields are initialized.
		emptyRecord = getEmptyRecord();
	}

	/**
	 * @return a record of recordSize bytes, all set to EMPTY_BYTE
	 */
	protected byte[] getEmptyRecord() {
		byte[] empty = new byte[recordSize];
		for (int i = 0; i < empty.length; i++) {
			empty[i] = EMPTY_BYTE;
		}
		return empty;
	}

	@Override
	public synchronized IDataFile open() throws FileNotFoundException, FileLockException, IOException {
		IDataFile dataFile = super.open();
		// Allocating with init=true makes sure at least one empty slot follows the last record,
		// then rescans the disk to set numSlots and numRecords.
		allocate(true);
		return dataFile;
	}

	/**
	 * Cleans up by saving the current num records into the file header.
	 */
	@Override
	protected void cleanup() {
		super.cleanup();
		try {
			if (isOpen()) {
				saveHeader();
			}
		} catch (IOException e) {
			log.warn("Exception writing numRecords to header! " + e + ", " + this);
		}
	}

	private long readNumRecordsFromHeader() throws IOException {
		long numRecords = getLong(0);
		return numRecords;
	}

	/** Stashes the numRecords at the beginning of the header */
	@Override
	protected synchronized void fillHeader() {
		super.fillHeader();
		headerBuffer.putLong(numRecords);
	}

	/** {@inheritDoc} */
	@Override
	protected void init() throws IOException {
		super.init();
		// numSlots must be set first, because initNumRecords() only scans slots below numSlots.
		initNumSlots();
		initNumRecords();
	}

	/** Computes the number of slots from the size of the contents */
	private void initNumSlots() throws IOException {
		numSlots = getContentsSize() / recordSize;
	}

	/**
	 * Determines the number of records in the file on init() <br/>
	 * <br/>
	 * Expected on disk data format: <#RECORDS_SPACE><RECORD 0><RECORD 1>...<RECORD N><DUMMY ENTRY!><ALLOCATED SPACE
	 * FOR MORE RECORDS>[...] In the above, the dummy entry is a byte[recordSize] of all EMPTY_BYTES
	 * <p>
	 * 1.) This method starts at a location calculated from the #RECORDS; 2.) Working backwards, it finds the first
	 * non-empty slot; 3.) Working forwards from there, it finds the first empty slot */
	private void initNumRecords() throws IOException {
		long fromHeader = readNumRecordsFromHeader();
		// When we create the file initially, after truncate. We have 0 slots. We could check a 0 size contentSize but
		// we already know #slots (numSlots) So check that instead.
		if (numSlots != 0) {
			// try to find starting a bit before the numRecords from the File Header. We might have written lazily (to
			// the file) and then crash/stop before writing the file header
			// Go 1 before the fromHeader number, in the chance the file data was flushed, but the header pos wasn't
			if ((fromHeader < 0) || (fromHeader > numSlots)) {
				// A header count outside 0..numSlots cannot be trusted, so the scan falls back to
				// starting at slot 0.
				fromHeader = 0;
			}
			// Start one slot below the header count. For example, with a header value of 5, slot 4
			// is checked first and the scan walks back past any empty slots.
			long i = fromHeader - 1;

			// lets work backwards to identify the last slot used.. (if beyond the computed value of fromHeader)
			for (; (i >= 0); i--) {
				ByteBuffer record = getRecord(i);
				// We encountered a valid one, so start moving forward after this slots
				if (isEmpty(record) == false) {
					break;
				}
			}

			// If we are at the start here.. then fromHeader is empty and so is index 0
			if (i < 0) {
				i = 0;
			}

			// The first empty slot at or after i is the record count. If no slot is empty,
			// numRecords ends up equal to numSlots.
			for (; (i < numSlots); i++) {
				ByteBuffer record = getRecord(i);
				// Once we hit empty, then we know we found the first empty slot, therefore, that slot # is numRecords
				if (isEmpty(record) == true) {
					break;
				}
			}
			numRecords = i;
		} else {
			numRecords = 0;
		}

		// Force a save so that the file header is in sync (or the initial creation writes out the header)
		if (fromHeader != numRecords) {
			saveHeader();
		}
	}

	public int getAllocateSize() {
		return allocateSize;
	}

	public final long getNumSlots() {
		return numSlots;
	}

	/**
	 * Allocates space in the contents of the file if no free slots remain. This method writes allocateSize bytes of
	 * empty slots after the last record.
	 * 
	 * @param init
	 *            whether or not to init() after allocating
	 * @throws IOException
	 */
	private void allocate(boolean init) throws IOException {
		// If we don't have some slots available .. lets write blocks of slots
		if (numSlots == getNumRecords()) {
			long start = System.currentTimeMillis();
			// For example, allocateSize 4096 with recordSize 16 writes 256 empty records, starting
			// at index numRecords.
			int numAdditionalSlots = allocateSize / recordSize;
			long startRecNum = getNumRecords(); // Go from the numRecords
			long endRecNum = startRecNum + numAdditionalSlots;
			for (long recordNum = startRecNum; recordNum < endRecNum; recordNum++) {
				writeEmpty(recordNum);
			}

			if (init) {
				init();
			} else {
				confirmContentsSize(); // we must expand first, then update the numSlots but keep the numRecords
										// (otherwise could not call confirmContentsSize())
				numRecords = startRecNum;
				initNumSlots();
				saveHeader(); // save the header after updating numRecords and numSlots
			}
			log.info("Done allocating space. time(ms)=" + (System.currentTimeMillis() - start) + ", numAdditionalSlots="
					+ numAdditionalSlots + ", " + this);
		}
	}

	/** write empty entry at the end of this file (by recordNum) */
	private void writeEmpty(long recordNum) throws IOException {
		// 1.) write the record
		((Buffer) writeRecordBuffer).clear();
		writeRecordBuffer.put(emptyRecord);
		((Buffer) writeRecordBuffer).flip();
		writeRecordForRecordNumber(recordNum);
	}

	@Override
	public synchronized void truncate(long size) throws IOException {
		super.truncate(size);
		allocate(true);
	}

	@Override
	public synchronized void write(ByteBuffer src, long position) throws IOException {
		super.write(src, position);
		// If we don't have some slots available .. lets lazily allocate some more
		if (numSlots == getNumRecords()) {
			allocate(false);
		}
	}

	/** Returns true if the given record is empty (i.e. equal to the emptyRecord) */
	protected boolean isEmpty(ByteBuffer record) {
		// A null record counts as empty. A buffer whose remaining length is not recordSize never
		// does; otherwise its whole backing array is compared with emptyRecord.
		return (record == null)
				|| ((record.remaining() == recordSize) && ByteArray.equals(emptyRecord, record.array()));
	}

	/**
	 * Is a record written at the given position?
	 * 
	 * @param recordNum
	 * @return true if the record number is within 0..numRecords and its slot is not empty
	 * @throws IOException
	 */
	protected synchronized boolean containsRecordNumber(long recordNum) throws IOException {
		boolean found = false;
		// Indexes outside 0..numRecords (inclusive) return false without reading the file.
		if ((recordNum >= 0) && (recordNum <= numRecords)) {
			ByteBuffer record = getRecord(recordNum);
			if (isEmpty(record) == false) {
				found = true;
			}
		}
		return found;
	}

	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append(super.toString());
		buffer.append(", allocateSize = ").append(allocateSize);
		buffer.append(", numSlots = ").append(numSlots);
		buffer.append("]");
		return buffer.toString();
	}

}
