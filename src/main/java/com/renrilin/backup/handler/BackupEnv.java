package com.renrilin.backup.handler;

import com.renrilin.backup.BackupCiphers;
import com.renrilin.backup.BackupClient;
import com.renrilin.backup.manifest.Manifest;
import com.renrilin.backup.manifest.ManifestManager;
import com.renrilin.backup.save.BackupQueue;
import com.renrilin.crypto.CryptoException;
import com.renrilin.crypto.ICipherPair;
import com.renrilin.io.CompressionIOException;
import com.renrilin.messaging.Session;
import com.renrilin.nio.shared.SharedMemory;
import com.renrilin.nio.shared.SharedMemoryBuffer;
import com.renrilin.os.RootPaths;
import com.renrilin.os.Volume;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.List;
import java.util.zip.Deflater;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds common data that the BackupHandlers need. It does not hold data meant for only specific backup handlers
 */
public final class BackupEnv {
	
	private static final Logger log = LoggerFactory.getLogger(BackupEnv.class.getName());
	
	private static final int READ_BUFFER_SIZE = 16 * 1024;
	
	private static final int DELTA_BUFFER_SIZE = 2048 * 1024;
	
	/**
	 * 2048 KiB + 256 KiB = 2,359,296 bytes. This leaves 256 KiB beyond a full delta buffer.
	 */
	private static final int SHARED_MEMORY_SIZE = DELTA_BUFFER_SIZE + 256 * 1024;
	
	private static final long VSS_RETRY_DELAY = 60 * 1000L;
	
	/**
	 * Marks the time this environment was created.
	 */
	private final long envTime = System.currentTimeMillis();
	
	/**
	 * Holds the compression object. FOR INTERNAL USE.
	 */
	private final Deflater deflater;
	
	private final BackupClient backupTarget;
	
	private final boolean near;
	
	private final ManifestManager manifestMgr;
	
	private final Manifest manifest;
	
	private final BackupQueue backupQueue;
	
	private final BackupCiphers backupCiphers;
	
	private final byte[] readBuffer;
	
	private final byte[] deltaBuffer;
	
	private final SharedMemory todoSharedMemory;
	
	private final SharedMemory taskSharedMemory;
	
	/** Caches the drive letters of the fixed drives (Windows only). */
	private HashSet<Character> fixedDriveCache;
	
	/**
	 * Used to determine when the last attempt to enable VSS was
	 */
	private long lastVssAttempt;
	
	public BackupEnv(BackupClient backupTarget, ManifestManager manifestMgr) {
		// The native resources of this Deflater are released only by end() in close().
		this.deflater = new Deflater(Deflater.BEST_SPEED);
		this.backupTarget = backupTarget;
		this.near = backupTarget.isNear();
		this.manifestMgr = manifestMgr;
		this.manifest = this.manifestMgr.openManifest();
		this.backupQueue = backupTarget.getBackupQueue();
		this.backupCiphers = backupTarget.getBackupManager().getBackupCiphers();
		
		this.readBuffer = new byte[READ_BUFFER_SIZE];
		this.deltaBuffer = new byte[DELTA_BUFFER_SIZE];
		this.todoSharedMemory = new SharedMemory(SHARED_MEMORY_SIZE);
		this.taskSharedMemory = new SharedMemory(SHARED_MEMORY_SIZE);
		
		// The cache is built only on Windows. Elsewhere it stays null, and isFixedDrive then
		// answers true for every path.
		if (SystemProperties.isOs(Os.Windows)) {
			this.fixedDriveCache = new HashSet<Character>();
			List<Volume> fixed = RootPaths.getFixedRootFiles();
			for (Volume v : fixed) {
				// Stores only the drive letter, e.g. 'C' for "C:\".
				this.fixedDriveCache.add(v.getRootDir().getAbsolutePath().charAt(0));
			}
		}
	}
	
	/**
	 * @return the backup client this environment belongs to
	 */
	public BackupClient getBackupTarget() {
		return backupTarget;
	}
	
	/**
	 * @return true if the target for this backup data is near
	 */
	public boolean isNear() {
		return near;
	}
	
	/**
	 * @return the manifest for the backup being performed
	 */
	public Manifest getManifest() {
		return manifest;
	}
	
	/**
	 * @return the backup queue for the backup being performed
	 */
	public BackupQueue getBackupQueue() {
		return backupQueue;
	}
	
	/**
	 * @return the backup ciphers for the account being backed up.
	 */
	public BackupCiphers getBackupCiphers() {
		return backupCiphers;
	}
	
	/** @return a read buffer that can be used */
	public byte[] getReadBuffer() {
		return readBuffer;
	}
	
	/** @return a delta buffer that can be used */
	public byte[] getDeltaBuffer() {
		return deltaBuffer;
	}
	
	/**
	 * @param len
	 *            length of shared memory
	 * @return shared memory buffer from the todo shared memory
	 */
	public final SharedMemoryBuffer getTodoSharedMemoryForBackupData(int len)
		throws SharedMemory.SharedMemoryClosedException {
		SharedMemoryBuffer sharedMem = todoSharedMemory.allocate(len);
		return sharedMem;
	}
	
	/**
	 * @param headerLen
	 *            length of header
	 * @param dataLen
	 *            length of data
	 * @return shared memory buffer positioned after the header
	 * @throws SharedMemory.SharedMemoryClosedException
	 */
	final SharedMemoryBuffer getTaskSharedMemoryForBackupData(int headerLen, int dataLen)
		throws SharedMemory.SharedMemoryClosedException {
		// The buffer holds the header followed by the data. The position is moved past the header
		// and marked, so reset() returns to the start of the data. The assertion holds only if
		// allocate yields exactly headerLen + dataLen remaining bytes.
		SharedMemoryBuffer sharedMem = taskSharedMemory.allocate(headerLen + dataLen);
		
		ByteBuffer sb = sharedMem.getBuffer();
		
		// shift the shared memory buffer ahead for the header
		((Buffer) sb).position(sb.position() + headerLen);
		((Buffer) sb).mark();
		
		assert dataLen == sb.remaining();
		return sharedMem;
	}
	
	/**
	 * @return the session cipher to use to encrypt data streams going to the attached target.
	 */
	final ICipherPair getSessionCipher() {
		Session session = backupTarget.getSession();
		// Null when no session is attached, so callers must handle a missing cipher.
		return session != null ? session.getSessionCipherPair() : null;
	}
	
	final int deflate(ByteBuffer input, ByteBuffer output) throws CompressionIOException {
		try {
			// One Deflater is reused for every call, so it must be reset first. Both buffers must
			// be array-backed. The input's position is not advanced.
			deflater.reset();
			deflater.setInput(input.array(), input.position(), input.remaining());
			deflater.finish();
			int outPos = output.position();
			int compressedDataLength = deflater.deflate(output.array(), outPos, output.remaining());
			// finish() asks for the whole input in one pass. If output has too little room, the
			// deflater is not finished and the call fails as a CompressionIOException.
			if (!deflater.finished())
				throw new Exception("Deflate DID NOT FINISH! compressedDataLength=" + compressedDataLength);
			
			((Buffer) output).limit(outPos + compressedDataLength);
			return compressedDataLength;
		} catch (Exception e) {
			throw new CompressionIOException("IOException in BackupHandler.deflate - input=" + input + ", output=" + output
				+ ", " + this, e);
		}
	}
	
	final void encrypt(ICipherPair cipher, ByteBuffer toEncrypt, ByteBuffer output) throws CryptoException {
		int outPos = output.position();
		// The position is rewound to where the encrypted bytes begin, and the limit is set to
		// their end, so output can be read directly.
		int numBytes = cipher.encrypt(toEncrypt, output);
		
		((Buffer) output).position(outPos);
		((Buffer) output).limit(outPos + numBytes);
	}
	
	public final boolean isFixedDrive(String path) {
		// Defaults to true on non-Windows systems and for a null or empty path.
		boolean fixed = true;
		if (this.fixedDriveCache != null && LangUtils.hasValue(path)) {
			// Compares the first character as given, so letter case must match the cached root
			// path.
			fixed = this.fixedDriveCache.contains(path.charAt(0));
		}
		return fixed;
	}
	
	/**
	 * Closes any underlying resources.
	 */
	public final void close() {
		// After close, deflate fails because the Deflater has been ended, and the shared memories
		// no longer allocate.
		todoSharedMemory.close();
		taskSharedMemory.close();
		
		manifestMgr.closeManifest(manifest);
		manifestMgr.closeFilesIfUnused();
		deflater.end();
		this.fixedDriveCache = null;
	}
	
	public String toString() {
		StringBuilder buffer = new StringBuilder();
		buffer.append("BackupEnv[");
		buffer.append("envTime = ").append(envTime);
		buffer.append(", near = ").append(near);
		buffer.append(", todoSharedMemory = ").append(todoSharedMemory);
		buffer.append(", taskSharedMemory = ").append(taskSharedMemory);
		buffer.append("]");
		return buffer.toString();
	}
	
}
