package com.renrilin.backup.manifest;

import com.renrilin.backup.restore.BackupQueryData;
import com.renrilin.backup.restore.BackupQueryErrorCode;
import com.renrilin.logging.Logger;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Generate file contents in a separate thread
 */
public abstract class FileContentsThread extends Thread implements FileContents.ProgressCallback {
	private static final Logger log = Logger.getLogger(FileContentsThread.class.getName());

	/**
	 * Running threads are keyed by thread name, which is built from the backup id and file id. A
	 * second thread for the same pair replaces the first entry.
	 */
	private static final Map<String, FileContentsThread> fileContentThreads = Collections
			.synchronizedMap(new HashMap<String, FileContentsThread>());

	private volatile boolean stop = false;

	private final BackupQueryData backupQueryData;

	private final long interval;

	private long lastProgress = System.currentTimeMillis();

	public FileContentsThread(final BackupQueryData backupQueryData, final long interval) {
		super(getName(backupQueryData));
		// Daemon so that a running count never keeps the JVM alive.
		setDaemon(true);
		setPriority(Thread.MIN_PRIORITY);
		this.backupQueryData = backupQueryData;
		this.interval = interval;
	}

	/**
	 * Send progress of the file contents at most every 500 milliseconds
	 * 
	 * @param backupQueryData
	 *            the query whose file contents are counted
	 */
	public FileContentsThread(final BackupQueryData backupQueryData) {
		this(backupQueryData, 500);
	}

	/**
	 * Called by FileContents when it has new data.
	 */
	@Override
	public boolean updateProgress(final FileContents fileContents) {
		final boolean result;
		if (stop) {
			// Returning false makes addToContents tell its caller to stop.
			result = false;
		} else {
			long now = System.currentTimeMillis();
			final long duration = now - lastProgress; 
			// Throttles sends. With the default 500 ms, a call 300 ms after the last send is
			// skipped and a call at 600 ms sends. The clock starts at construction.
			if (duration > interval) {
				log.info("Progress GetFileContents for " + getName() + " - " + fileContents);
				sendResults(fileContents);
				lastProgress = now;
			}
			result = true;
		}
		return result;
	}

	/**
	 * Counts the file contents and sends the final results unless the thread was stopped.
	 */
	@Override
	public void run() {
		log.info("Start GetFileContents for " + getName());

		FileContents contents = new FileContents(backupQueryData.getFileId());
		try {
			// On failure the catch marks the empty starting contents done, and the finally block
			// still sends them unless the thread was stopped.
			contents = countFileContents();
		} catch (Throwable e) {
			contents.setDone(true);
			backupQueryData.setErrorCode(BackupQueryErrorCode.IO_EXCEPTION);
			log.warn("IOException getting file contents - backupQueryData=" + backupQueryData, e);
			return;
		} finally {
			fileContentThreads.remove(getName());
			if (!stop) {
				sendResults(contents);
			}
			log.info("Finished GetFileContents for " + getName() + " - " + contents);
		}
	}

	@Override
	public synchronized void start() {
		// Registered before starting so that the removal in run's finally block can never happen
		// before the put.
		fileContentThreads.put(getName(), this);
		super.start();
	}

	/**
	 * Static because the constructor needs the name before super() returns.
	 */
	private static String getName(final BackupQueryData backupQueryData) {
		return "FCT-" + backupQueryData.getBackupId() + "-" + backupQueryData.getFileId();
	}

	/**
	 * If a FileContentsThread is still processing for this backupQueryData, then return true. If the backupQueryData is
	 * flagged for interrupt, then stop the process thread.
	 */
	public static boolean isProcessing(final BackupQueryData backupQueryData) {
		boolean processing = true;
		final String id = getName(backupQueryData);
		final FileContentsThread thread = fileContentThreads.get(id);
		if (thread != null) {
			if (backupQueryData.isInterrupt()) {
				// Only sets the flag. The thread sees it at its next progress call and then skips
				// the final send.
				thread.stop = true;
				log.info("Interrupt GetFileContents for " + id);
			}
		} else {
			// With no registered thread, the result is just the interrupt flag.
			processing = backupQueryData.isInterrupt();
		}
		return processing;
	}

	public static void close() {
		// Iterating a synchronized map needs a lock on the map itself.
		synchronized (fileContentThreads) {
			for (final FileContentsThread ft : fileContentThreads.values()) {
				ft.stop = true;
			}
		}
	}

	protected abstract FileContents countFileContents() throws IOException;

	protected abstract void sendResults(FileContents accumulator);
}
