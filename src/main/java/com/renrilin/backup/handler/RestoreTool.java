package com.renrilin.backup.handler;

import com.renrilin.backup.BackupCiphers;
import com.renrilin.backup.manifest.BlockType;
import com.renrilin.backup.save.BackupData;
import com.renrilin.crypto.Blowfish448;
import com.renrilin.crypto.CryptoException;
import com.renrilin.crypto.ICipherPair;
import com.renrilin.crypto.MD5Value;
import com.renrilin.crypto.blowfishj.BlowfishCBCWithPadding;
import com.renrilin.io.CompressUtility;
import com.renrilin.io.CompressionIOException;
import com.renrilin.logging.Logger;
import com.twmacinta.util.MD5;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * This class is used to cache reusable structures.
 */
public final class RestoreTool {
	private static final Logger log = Logger.getLogger(RestoreTool.class.getName());

	/**
	 * fileMd5 accumulates across blocks until init; blockMd5 is reset for each block.
	 */
	private final MD5 fileMd5 = new MD5();
	private final MD5 blockMd5 = new MD5();
	private final String id;

	private final BlockRestoreTool blockRestoreTool;
	private final BackupCiphers ciphers;

	public RestoreTool(String id, BlockRestoreTool blockRestoreTool, BackupCiphers ciphers) {
		this.id = id;
		this.blockRestoreTool = blockRestoreTool;
		this.ciphers = ciphers;
	}

	public BackupCiphers getCiphers() {
		return ciphers;
	}

	public void init() {
		fileMd5.init();
	}

	// //////////////////////////////////////////////////
	// RESTORE DATA BLOCK

	private final void updateFileMd5(ByteBuffer data) {
		fileMd5.update(data.array(), data.position(), data.remaining());
	}

	public final MD5Value getFileMd5() {
		MD5Value result = new MD5Value(fileMd5.getValue());
		return result;
	}

	/**
	 * Hashes from position to limit without moving the position.
	 */
	private final MD5Value getBlockMd5(ByteBuffer data) {
		blockMd5.init();
		blockMd5.update(data.array(), data.position(), data.remaining());
		return new MD5Value(blockMd5.getValue());
	}

	/**
	 * Decodes one block in this order: optional backup checksum on stored bytes, decrypt, inflate,
	 * then optional source checksum on the result. The returned buffer may be a shared
	 * BlockRestoreTool buffer, overwritten by its next call, or the original data buffer when no
	 * step applied.
	 */
	public final ByteBuffer restoreBackupData(BackupData backupData, RestoreBlockHandler blockHandler, boolean checksumFile) throws BlockChecksumFailedException,
			CryptoException, CompressionIOException, IOException {
		boolean compressed;
		boolean encrypted;
		ICipherPair cipher = null;
		byte type = backupData.getType();

		// A type of -1 marks an unknown handler id
		if (type == -1) {
			if (finer())
				log.trace(msg("Unknown handler id, must use 128 bit cipher for " + backupData));
			// Use 128 bit cipher
			compressed = true;
			encrypted = true;
			cipher = ciphers.getDefaultCipherPair128();
		} else {
			compressed = BlockType.isCompressSet(type);
			encrypted = BlockType.isEncryptionEnabled(type);

			if (encrypted) {
				BackupCiphers.CipherCode cipherCode = BlockType.getCipherCode(type);
				cipher = ciphers.getCipherPair(cipherCode);
			}
		}

		// Still the stored bytes, so the backup checksum below is taken before any decrypt or
		// inflate.
		ByteBuffer data = backupData.getDataBuffer();
		final int dataStart = data.position();

		// Since our backup checksum is sensitive to changes in cryptography, we only bother to compute this checksum on
		// compressed /
		// encrypted data (or if using a previous encryption scheme).

		// Validating the backup checksum in this way is optional since it is more expensive than
		// only validating the source checksum
		if (blockHandler != null && blockHandler.isValidateBackupChecksum()) {
			if (encrypted || compressed) {
				MD5Value testBackupChecksum = getBlockMd5(data);
				if (!backupData.getBackupChecksum().equals(testBackupChecksum)) {
					// The default handler throws; an overriding handler may let the restore
					// continue.
					blockHandler.backupBlockChecksumFailed(backupData, testBackupChecksum);
				}
			}
		}

		// Uncompress / decrypt these steps
		boolean retry = false;
		boolean retried = false;

		try {
			// Runs at most twice. The second pass happens only after a Blowfish448 failure
			// switched to the default 128-bit cipher.
			do {
				if (retry) {
					retried = true;
					retry = false;
					// Start again from the stored bytes
					data = backupData.getDataBuffer();
					data.position(dataStart);
				}
				try {
					// Decrypt
					if (encrypted) {
						// May return the shared decrypt buffer, replacing data before inflating
						// runs.
						data = blockRestoreTool.decrypt(cipher, data);
					}
					// Uncompress
					if (compressed) {
						data = uncompress(data);
					}

				} catch (BlowfishCBCWithPadding.InvalidPaddingException exc) {
					if (encrypted && (cipher instanceof Blowfish448) && !retried) {
						// Try cipher again with 128 bit cipher
						log.debug(msg("InvalidPaddingException! Trying 128 bit cipher for " + backupData + ", " + exc));

						retry = true;
						cipher = ciphers.getDefaultCipherPair128();
					} else {
						throw exc;
					}
				} catch (CompressionIOException exc) {
					if (encrypted && (cipher instanceof Blowfish448) && !retried) {
						// Try cipher again with 128 bit cipher
						log.debug(msg("CompressionIOException! Trying 128 bit cipher for " + backupData + ", " + exc));

						retry = true;
						cipher = ciphers.getDefaultCipherPair128();
					} else {
						// Only for unknown-type blocks, which were assumed compressed.
						if (type == -1) {
							// If we got an inflate error but our strong checksum matches the uncompressed data, then the
							// block was not really compressed. This only costs anything when inflating fails.
							// The key point is that the source strong checksum / id was computed on uncompressed data
							MD5Value testSourceChecksum = getBlockMd5(data);
							if (backupData.getSourceStrongChecksum().equals(testSourceChecksum)) {
								// Log this but don't throw the exception!
								log.debug(msg("CompressionIOException! Matches without inflating! " + backupData + ", " + exc));
							} else {
								throw exc;
							}
						} else {
							throw exc;
						}
					}
				}
			} while (retry && !retried);

		} catch (CryptoException exc) {
			// Handler hooks are notified, then the exception always propagates.
			if (blockHandler != null) {
				blockHandler.restoreDecryptFailed(backupData, exc);
			}
			throw exc;

		} catch (CompressionIOException exc) {
			if (blockHandler != null) {
				blockHandler.restoreInflateFailed(backupData, exc);
			}
			throw exc;
		}

		if (blockHandler != null && blockHandler.isValidateSourceChecksum()) {
			// Validate source, which is always on a block based on uncompressed
			// data
			MD5Value testSourceChecksum = getBlockMd5(data);
			// The source checksum covers uncompressed data.
			if (!backupData.getSourceStrongChecksum().equals(testSourceChecksum)) {
				boolean ok = false;

				// Last ditch effort: Try uncompressing a block thats not marked as compressed
				if (!compressed) {
					// If inflating succeeds but still mismatches, data keeps the inflated bytes
					// and their checksum is reported.
					try {
						data = uncompress(data);
						testSourceChecksum = getBlockMd5(data);
						if (backupData.getSourceStrongChecksum().equals(testSourceChecksum)) {
							ok = true;
						}
					} catch (Throwable t) {
						log.debug(msg("Failed to uncompress potential LEGACY metadata! " + backupData + ", " + t));
					}

				}
				if (!ok) {
					blockHandler.sourceBlockChecksumFailed(backupData, testSourceChecksum);
				}
			}
		}

		// The file checksum is fed the final bytes, in the order calls arrive.
		if (checksumFile)
			updateFileMd5(data);

		// Return the uncompressed buffer
		return data;
	}

	/**
	 * GZIP is tried first only when CompressUtility.isGzip accepts the data, and a GZIP failure
	 * falls back to raw inflate. A GZIP result is a fresh array, not the shared buffer.
	 */
	private final ByteBuffer uncompress(ByteBuffer toUncompress) throws IOException {
		ByteBuffer result = null;

		// Try unzipping with GZip
		// If this is data was compressed using inflate we'll get the wrong
		// result
		if (CompressUtility.isGzip(toUncompress)) {
			try {
				result = ByteBuffer.wrap(CompressUtility.uncompress(toUncompress.array(), toUncompress.position(), toUncompress.remaining()));
			} catch (CompressionIOException exc) {
				log.warn(msg("CompressionIOException using GZIP unzip, trying inflate! " + exc.getCause()));
			}
		}

		if (result == null) {
			result = blockRestoreTool.inflate(toUncompress);
		}
		return result;

	}

	// //////////////////////////////////////////////////
	// MISCELLANEOUS

	private static final boolean finer() {
		return log.isTraceEnabled();
	}

	private final String msg(String msg) {
		return msg + "; " + toString();
	}

	@Override
	public String toString() {
		return "RestoreTool[" + id + "]";
	}

	// ************************************************************
	// CLASS BlockChecksumFailedException
	// ************************************************************

	public static final class BlockChecksumFailedException extends Exception {
		private static final long serialVersionUID = -8281420972088231327L;

		public BlockChecksumFailedException(String message) {
			super(message);
		}
	}

	// ************************************************************
	// CLASS RestoreBlockHandler
	// ************************************************************

	public static class RestoreBlockHandler {

		private final boolean validateBackupChecksum;
		private final boolean validateSourceChecksum;

		/**
		 * By default, checksum failures throw BlockChecksumFailedException. Decrypt and inflate
		 * failures are ignored here because restoreBackupData rethrows them anyway.
		 */
		public RestoreBlockHandler(boolean validateBackupChecksum, boolean validateSourceChecksum) {
			this.validateBackupChecksum = validateBackupChecksum;
			this.validateSourceChecksum = validateSourceChecksum;
		}

		public final boolean isValidateBackupChecksum() {
			return validateBackupChecksum;
		}

		public final boolean isValidateSourceChecksum() {
			return validateSourceChecksum;
		}

		public void backupBlockChecksumFailed(BackupData backupData, MD5Value checksum) throws BlockChecksumFailedException {
			throw new BlockChecksumFailedException("RestoreTool: Backup checksum failed. " + backupData + ", checksum=" + checksum);
		}

		public void sourceBlockChecksumFailed(BackupData backupData, MD5Value checksum) throws BlockChecksumFailedException {
			throw new BlockChecksumFailedException("RestoreTool: Source checksum failed. " + backupData + ", checksum=" + checksum);
		}

		public void restoreDecryptFailed(BackupData backupData, CryptoException exc) {
		}

		public void restoreInflateFailed(BackupData backupData, CompressionIOException exc) {
		}
	}
}
