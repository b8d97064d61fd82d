package com.renrilin.backup.manifest;

import com.renrilin.crypto.ICipherPair;
import com.renrilin.crypto.MD5Value;
import com.renrilin.exception.DebugException;
import com.renrilin.io.DataFile;
import com.renrilin.io.FileLockException;
import com.renrilin.io.path.FileId;
import com.renrilin.logging.Logger;
import com.renrilin.utils.Stopwatch;
import com.renrilin.utils.Utf8;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Maintains a mapping between FileId and encPathBytes of secure backup files.
 * This mapping supports searches for the backup files whose source path
 * matches a pattern.
 *
 * The encPathBytes we remember in this file will be encrypted...
 *
 */
public class SecureBackupFilePaths extends DataFile
{

	private static final Logger log = Logger
			.getLogger(SecureBackupFilePaths.class.getName());

	/**
	 * Entry layout is [16-byte fileId][2-byte pathLen][path]. An entry at 0 with a 40-byte path
	 * puts the next entry at 58.
	 */
	private static final int PATH_LEN_SIZE = 2;

	/**
	 * Each entry starts with it's 16-byte fileId,
	 */
	private static final int FILE_ID_SIZE = 16;

	/**
	 * marking where the 'pathLen' for the entry in the file can be
	 * found.
	 */
	private static final int PATH_LEN_POS = FILE_ID_SIZE;
	/**
	 * The fixed portion is the space used up by the FILE_ID plus the PATH_LEN.
	 */
	public static final int FIXED_PORTION_SIZE = PATH_LEN_POS + PATH_LEN_SIZE;

	private static final int FILE_ID_POS = 0;

	public static final int PATH_POS = FIXED_PORTION_SIZE;

	/**
	 * Stays 0 until set, so isCurrent is false for a new or cleared instance.
	 */
	private long createdTimestamp;


	/**
	 * @param file
	 *            the path of the data file.
	 * @throws FileNotFoundException
	 *             if the file cannot be found.
	 * @throws IOException
	 *             if there is a problem opening the file.
	 */
	public SecureBackupFilePaths(String file) throws FileNotFoundException,
			IOException
	{
		super(file);
	}


	public synchronized SecureBackupFilePaths open()
			throws FileNotFoundException,
			FileLockException, IOException
	{
		// Opens only once, so repeated calls are harmless.
		if (!isOpen())
		{
			super.open();
		}
		return this;
	}


	public void setCreatedTimestamp(long createdTimestamp)
	{
		this.createdTimestamp = createdTimestamp;
	}


	/**
	 * @return whether or not this block is current w.r.t. to the current
	 *         system time.
	 */
	public synchronized boolean isCurrent()
	{
		// Current for one hour, 60 * 60 * 1000 = 3,600,000 ms, after the created time.
		return System.currentTimeMillis() - createdTimestamp < (60L * 60L * 1000L);
	}


	/** {@inheritDoc} */
	public synchronized void clear() throws IOException
	{
		super.clear();
		createdTimestamp = 0;
	}


	/**
	 * @param regex
	 *            the regex for which to search against the full paths of this
	 *            source's manifest.
	 * @param fileNameOnly
	 *            true to only do the test against the file name, not the entire
	 *            path.
	 * @param batch
	 *            the FileVersionSetBatch used for results and continuation.
	 * @return the matching FileIds defined by batch size and continuation
	 *         criteria embodied in the contract of batch.
	 * @throws IOException
	 *             if there is a problem reading data.
	 */
	public synchronized List<FileId> getFileIdsBySourcePath(String regex,
			boolean fileNameOnly, ICipherPair cipher, FileVersionSetBatch batch)
			throws IOException
	{
		if (batch != null)
		{
			// Marked done up front; it is set back to false only when the batch fills.
			batch.setDone(true);
		}

		List<FileId> matches = new ArrayList<FileId>();
		// Compiled outside the try, so a bad regex throws before the file is read and does not
		// clear it.
		Pattern pattern = Pattern.compile(regex);

		super.checkOpen();

		Stopwatch st = new Stopwatch();

		long dataSize = getDataSize();

		log
				.debug("Start related source regex search..."
						+ "dataSize=" + dataSize + ", " + this);

		try
		{
			// if dataSize is 0, following loop is skipped

			byte[] encPathBytes;
			short pathLen;
			String sourcePath;
			FileId fileId;
			ByteBuffer fixedBuf = ByteBuffer.allocate(FIXED_PORTION_SIZE);
			long entryPos = 0;
			while (entryPos < dataSize)
			{
				((Buffer) fixedBuf).clear();
				super.get(fixedBuf, entryPos);
				((Buffer) fixedBuf).flip(); // back to start pos
				fileId = new FileId(MD5Value.getMD5Bytes(fixedBuf));

				// A negative length leaves no way to find the next entry, so the search stops.
				pathLen = fixedBuf.getShort();
				// a negative length means the entry is corrupted
				if (pathLen < 0) {
					throw new DebugException(
							"getFileIdsBySourcePath(): pathLen is NEGATIVE pathLen=" + pathLen + 
							", entryPos=" + entryPos);
				}

				// skip entries with a null file id
				if (!MD5Value.isNull(fileId))
				{
					encPathBytes = new byte[pathLen];
					super.get(encPathBytes, entryPos + PATH_POS);
					sourcePath = Utf8.newString(cipher
							.decrypt(encPathBytes));

					if (pattern
							.matcher(fileNameOnly ? new File(sourcePath)
									.getName() : sourcePath).matches())
					{
						matches.add(fileId);
						if (batch != null && matches.size() >= batch.getBatchSize())
						{
							batch.setDone(false);
							break;
						}
					}
				}

				// Entries with a null ID still advance by their length, which keeps the following
				// entries aligned.
				entryPos += pathLen + FIXED_PORTION_SIZE;
			}

			log.debug("Done w/ related source regex search. time(ms)="
					+ st.stop() + ", " + this);

			return matches;
		}
		catch (IOException e)
		{
			// I/O failures pass through unchanged; any other failure, such as decryption or a bad
			// length, clears the data.
			throw e;
		}
		catch (Exception e)
		{
			// clear also resets createdTimestamp, so isCurrent becomes false.
			clear();
			throw new RuntimeException(
					"Unexpected Exception w/ related source regex search! CLEARED! " + this
							+ ", " + e, e);
		}
	}


	/**
	 * Appends the file ID, the encPathBytes length and the encPathBytes to
	 * the file.
	 * 
	 * @param mapData
	 *            the file ID and its enc path bytes
	 * @throws IOException
	 *             if there is an I/O error.
	 */
	public synchronized void writePathData(BackupFilePathData mapData)
			throws IOException
	{
		// write the file ID
		super.write(ByteBuffer.wrap(mapData.getFileId()
				.array()));

		// The length goes at the current data size, right after the ID just appended, and the path
		// follows it. This order yields the layout the search loop reads.
		byte[] encPathBytes = mapData.getEncPathBytes();

		// write the encPathBytes length
		super.writeShort(super
				.getDataSize(), (short) encPathBytes.length);

		// write the encPathBytes data
		super.write(ByteBuffer.wrap(encPathBytes));
	}
	

	/**
	 * Pairs a file ID with its encrypted path for writePathData.
	 */
	public static class BackupFilePathData implements Serializable
	{

		private static final long serialVersionUID = -8907235597750979326L;
		
		private FileId fileId;
		private byte[] encPathBytes;


		public BackupFilePathData(FileId fileId, byte[] encPathBytes)
		{
			this.fileId = fileId;
			this.encPathBytes = encPathBytes;
		}


		public FileId getFileId()
		{
			return fileId;
		}


		public byte[] getEncPathBytes()
		{
			return encPathBytes;
		}
	}
}
