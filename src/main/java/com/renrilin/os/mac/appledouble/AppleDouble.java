package com.renrilin.os.mac.appledouble;

import com.renrilin.io.FileUtility;
import com.renrilin.logging.Logger;
import com.renrilin.utils.LangUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Iterator;
import java.util.TreeSet;

/**
 * Represents a reader and writer of a Mac Apple Double v2 file.
 */
public final class AppleDouble {

	private static final Logger log = Logger.getLogger(AppleDouble.class.getName());

	public static final String DOT_UNDERSCORE_PREFIX = "._";

	private static final int MAGIC_NUMBER = 333319;

	/**
	 * readEntries accepts only this exact version and throws on any other.
	 */
	private static final int VERSION_NUMBER = 131072; // (0x00020000) (0x00010000 == version 1)

	private static final byte[] FILLER = new byte[16];

	/**
	 * 4-byte magic + 4-byte version + 16-byte filler + 2-byte entry count = 26.
	 */
	private static final int FILE_HEADER_LEN = 26;
	/**
	 * Three ints per entry: id, offset and length.
	 */
	private static final int ENTRY_HEADER_LEN = 12;

	public static File addEntry(File dataFile, int entryId, byte[] entryData) throws IOException {
		if (log.isTraceEnabled()) {
			log.trace("addEntry for dataFile=" + dataFile + ",  entryId=" + entryId + ", entryData.length="
					+ entryData.length);
		}
		// This check runs only when assertions are enabled.
		assert entryId != EntryId.FINDER_INFO || entryData.length == 32; // finder info must be 32 bytes
		// -1 is ignored because entryData is non-null, and the entry takes its length from the
		// array.
		return addEntry(dataFile, entryId, entryData, -1);

	}

	public static File addResouceData(File dataFile, File resourceData) throws IOException {
		if (log.isTraceEnabled()) {
			log.trace("addResouceData for dataFile=" + dataFile + ",  resourceData=" + resourceData + "; length="
					+ resourceData.length());
		}
		// entry lengths are stored as ints
		if (resourceData.length() > Integer.MAX_VALUE) {
			throw new RuntimeException("Resource data TOO LARGE resourceData.length()=" + resourceData.length() + "; "
					+ resourceData);
		}

		// The header records the fork's length but no bytes, since data is null. appendData then
		// puts the bytes at the end of the file. Because entries sort in descending id order,
		// RESOURCE_FORK (2) comes after every entry with a higher id, so its recorded offset
		// points at the end of their data.
		File dotFile = addEntry(dataFile, EntryId.RESOURCE_FORK, null, (int) resourceData.length());

		appendData(resourceData, dotFile);

		return dotFile;
	}

	private static File addEntry(File dataFile, int entryId, byte[] entryData, int length) throws IOException {
		assert entryId != EntryId.FINDER_INFO || entryData.length == 32; // finder info must be 32 bytes

		TreeSet<Entry> entries = new TreeSet<Entry>();

		// look to see if dot underscore file exists
		File dotFile = getDotUnderscoreFile(dataFile);

		if (dotFile.exists()) {
			entries = readEntries(dotFile);
		}

		// add entry to entries
		AppleDouble.Entry entry;
		if (entryData != null) {
			entry = new AppleDouble.Entry(entryId, entryData);
		}
		else {
			entry = new AppleDouble.Entry(entryId);
			entry.length = length;
		}

		// TreeSet equality comes from compareTo, which looks only at entryId. This remove
		// therefore drops any old entry with the same id, whatever its data.
		entries.remove(entry); // an entry with this entryId may already exist, must remove and add
		entries.add(entry);

		// write out file
		write(dotFile, entries);

		return dotFile;
	}

	/**
	 * write out the ._ file.
	 */
	private static void write(File dotFile, TreeSet<Entry> entries) throws IOException {
		// header
		ByteBuffer header = ByteBuffer.allocate(FILE_HEADER_LEN);

		ByteBuffer entryHeader = ByteBuffer.allocate(ENTRY_HEADER_LEN);

		int outputLength = getOutputLength(entries);
		// This counts only entries that hold data. The bytes of a resource fork being added are not
		// in this buffer and are appended afterwards.
		ByteBuffer bytesToWrite = ByteBuffer.allocate(outputLength);

		int numEntries = entries.size();
		header.putInt(MAGIC_NUMBER);
		header.putInt(VERSION_NUMBER);
		header.put(FILLER);
		// The count is written as a 16-bit short, matching the getShort in readEntries.
		header.putShort((short) numEntries);
		((Buffer) header).flip();

		bytesToWrite.put(header);

		// calculate initial offset
		int offset = (numEntries * ENTRY_HEADER_LEN) + FILE_HEADER_LEN;

		// write entry headers
		Iterator<Entry> iterator = entries.iterator();
		while (iterator.hasNext()) {
			Entry entry = iterator.next();

			((Buffer) entryHeader).clear();

			entry.offset = offset;
			entryHeader.putInt(entry.entryId);
			entryHeader.putInt(entry.offset);
			entryHeader.putInt(entry.length);
			((Buffer) entryHeader).flip();

			bytesToWrite.put(entryHeader);

			// Offset advances by the stated length even when the entry has no data, so later
			// offsets leave room for bytes written elsewhere.
			offset += entry.length;
		}

		// put with data bytes
		iterator = entries.iterator();
		while (iterator.hasNext()) {
			Entry entry = iterator.next();
			if (entry.data != null) {
				bytesToWrite.put(entry.data);
			}
		}
		((Buffer) bytesToWrite).flip();

		// remove file
		dotFile.delete();

		// write out file
		FileUtility.writeBytes(dotFile.getAbsolutePath(), bytesToWrite);
	}

	/**
	 * Appends the contents of the input file to the end of the output file.
	 */
	private static void appendData(File inputFile, File outputFile) throws IOException {
		FileChannel in = null;
		FileChannel out = null;
		try {
			in = new FileInputStream(inputFile).getChannel();
			out = new RandomAccessFile(outputFile, "rw").getChannel();

			/* seek to end of file */
			out.position(out.size());

			long numBytes = 0;
			long n;
			while ((n = in.transferTo(numBytes, inputFile.length() - numBytes, out)) > 0) {
				numBytes += n;
			}

			if (log.isTraceEnabled()) {
				log.trace("Transferred numBytes=" + numBytes + " from " + inputFile + " to " + outputFile);
			}
		}
		finally {
			if (in != null) {
				try {
					in.close();
				}
				catch (Throwable e) {
					// If closing the input fails, the output is still closed before the error is
					// rethrown, so neither channel is left open.
					if (out != null) {
						out.close();
					}
					throw e;
				}
			}
			if (out != null) {
				out.close();
			}
		}
	}

	/**
	 * Read all of the entries from an existing apple double file
	 */
	private static TreeSet<Entry> readEntries(File dotFile) throws IOException {
		byte[] bytes = FileUtility.readBytes(dotFile.getAbsolutePath());
		ByteBuffer buf = ByteBuffer.wrap(bytes);

		int magicNumber = buf.getInt();
		if (magicNumber != MAGIC_NUMBER) {
			throw new RuntimeException("Invalid magicNumber!");
		}
		int versionNumber = buf.getInt();
		if (versionNumber != VERSION_NUMBER) {
			throw new RuntimeException("Invalid versionNumber!");
		}
		((Buffer) buf).position(buf.position() + FILLER.length);

		// read entry info
		int numEntries = buf.getShort();

		TreeSet<Entry> entries = new TreeSet<Entry>();

		for (int i = 0; i < numEntries; i++) {
			int entryId = buf.getInt();
			int offset = buf.getInt();
			int length = buf.getInt();

			Entry entry = new Entry(entryId, offset, length);
			entries.add(entry);
		}

		// read data
		Iterator<Entry> iterator = entries.iterator();
		while (iterator.hasNext()) {
			Entry entry = iterator.next();

			// resource fork data is read too (the whole file is in memory already), so a rewrite
			// by addEntry keeps it
			((Buffer) buf).position(entry.offset);
			byte[] data = new byte[entry.length];
			buf.get(data);
			entry.data = data;
		}

		return entries;
	}

	private static int getOutputLength(TreeSet<Entry> entries) {
		int outputLenth = FILE_HEADER_LEN;

		outputLenth += (entries.size() * ENTRY_HEADER_LEN);

		// add on data lenth
		Iterator<Entry> iterator = entries.iterator();
		while (iterator.hasNext()) {
			Entry entry = iterator.next();
			if (entry.data != null) {
				outputLenth += entry.data.length;
			}
		}
		return outputLenth;
	}

	private static File getDotUnderscoreFile(File dataFile) {
		String dotUndPath = FileUtility.prepend(dataFile, DOT_UNDERSCORE_PREFIX);

		File file = new File(dotUndPath);
		return file;
	}

	private static class Entry implements Comparable<AppleDouble.Entry> {
		// sort on entryId
		int entryId;
		int offset;
		int length;
		byte[] data;

		/** constructor for adding entries */
		public Entry(int entryId) {
			this.entryId = entryId;
		}

		/** constructor for adding entries */
		public Entry(int entryId, byte[] data) {
			this.entryId = entryId;
			this.data = data;
			this.length = data.length;
		}

		/** constructor for loading entries */
		public Entry(int entryId, int offset, int length) {
			this.entryId = entryId;
			this.offset = offset;
			this.length = length;
		}

		@Override
		public int compareTo(Entry o) {
			int first = entryId;
			int second = o.entryId;
			// Descending order by entryId sets both the header order and the data layout in
			// write(). Equal ids compare as 0, so a set holds at most one entry per id.
			return second < first ? -1 : second == first ? 0 : 1; // sort desc
		}

		@Override
		public String toString() {
			StringBuilder buffer = new StringBuilder();
			buffer.append(LangUtils.getClassShortName(getClass())).append("@").append(this.hashCode()).append("[ ");
			buffer.append("entryId = ").append(entryId);
			buffer.append(", offset = ").append(offset);
			buffer.append(", length = ").append(length);
			buffer.append(", data = ").append(data);
			buffer.append("]");
			return buffer.toString();
		}
	}

	public interface EntryId {

		/** Data Fork */
		public static final int DATA_FORK = 1;

		/** Resource Fork */
		public static final int RESOURCE_FORK = 2;

		/** File's name. */
		public static final int FILE_NAME = 3;

		/** Standard Mac comment. */
		public static final int COMMENT = 4;

		/** Standard Mac black&white icon. */
		public static final int BW_ICON = 5;

		/** Standard Mac color icon. */
		public static final int COLOR_ICON = 6;

		/** File creation date, modification date, and so on. */
		public static final int FILE_DATES = 8;

		/** Macintosh Finder information. (32-byte struct FInfo) */
		public static final int FINDER_INFO = 9;

		/** Macintosh file information, attributes and so on. */
		public static final int MAC_FILE_INFO = 10;

		/** ProDOS file information, attributes and so on. */
		public static final int PRODOS_FILE_INFO = 11;

		/** MS-DOS file information, attributes and so on. */
		public static final int MSDOS_FILE_INFO = 12;

		/** AFP short name. */
		public static final int AFP_SHORT_NAME = 13;

		/** AFP file information, attributes, and so on. */
		public static final int AFP_FILE_INFO = 14;

		/** AFP (long integer) directory ID. */
		public static final int AFP_DIR_ID = 15;

	}
}
