/*
 * Accumulates the directory count, file count and total source length of the file versions handed
 * to addToContents. After each version it asks an optional ProgressCallback whether processing
 * should go on. The done flag is set only from outside through setDone. The same state converts to
 * and from a BackupMessages.FileContents protobuf message, and Java serialization skips the
 * callback.
 */
package com.renrilin.backup.manifest;

import com.renrilin.io.path.FileId;
import com.renrilin.protos.BackupMessages;
import com.renrilin.protos.IProtobufSerializable;
import com.renrilin.protos.ProtoException;
import com.google.protobuf.ByteString;
import com.google.protobuf.Message;

import java.io.Serializable;

public class FileContents implements Serializable, IProtobufSerializable {
	static final long serialVersionUID = 2756936193938758320L;

	/**
	 * Called as each file version is processed.
	 * 
	 * @param results
	 *            file contents that is constructed from the file versions processed
	 * @return If true, then continue processing the other file versions. If false, then stop processing files.
	 */
	public interface ProgressCallback {
		boolean updateProgress(FileContents results);
	}

	private int numDirectories;

	private int numFiles;

	private long size;

	private boolean done = false;

	/**
	 * Being transient and final, it comes back null after Java deserialization, and fromProtobuf
	 * never sets it. Such copies report no progress, and updateProgress then answers true.
	 */
	private final transient ProgressCallback progressCallback;

	private FileId fileId;

	public FileContents() {
		this.progressCallback = null;
	}

	public FileContents(final FileId fileId) {
		this.fileId = fileId;
		this.progressCallback = null;
	}

	public FileContents(final FileId fileId, final ProgressCallback progressCallback) {
		this.fileId = fileId;
		this.progressCallback = progressCallback;
	}

	public FileId getFileId() {
		return fileId;
	}

	public int getNumFiles() {
		return numFiles;
	}

	public void setNumFiles(final int numFiles) {
		this.numFiles = numFiles;
	}

	public int getNumDirectories() {
		return numDirectories;
	}

	public void setNumDirectories(final int numDirectories) {
		this.numDirectories = numDirectories;
	}

	public long getSize() {
		return size;
	}

	public void setSize(final long size) {
		this.size = size;
	}

	public void setDone(final boolean done) {
		this.done = done;
	}

	public boolean isDone() {
		return done;
	}

	public boolean addToContents(final SecureFileVersion fileVersion) {
		// Directories and files are counted separately, but both add their source length to size;
		// one directory of length 0 plus files of 100 and 50 bytes give dirs=1, files=2, size=150.
		if (fileVersion.getBackupFile().isDirectory()) {
			numDirectories++;
		} else {
			numFiles++;
		}
		this.size += fileVersion.getVersion().getSourceLength();
		// The callback sees this instance already updated with the current version; a false answer
		// is passed back to the caller as the signal to stop.
		final boolean go = updateProgress();
		return go;
	}

	public boolean isEmpty() {
		// Ignores size, so contents whose entries all have zero length still count as non-empty.
		return (numDirectories + numFiles) == 0;
	}

	private boolean updateProgress() {
		return progressCallback != null ? progressCallback.updateProgress(this) : true;
	}

	@Override
	public String toString() {
		final StringBuffer buffer = new StringBuffer();
		buffer.append("FileContents[ ");
		buffer.append("fileId=").append(fileId);
		buffer.append(", files=").append(numFiles);
		buffer.append(", dirs=").append(numDirectories);
		buffer.append(", size=").append(size);
		buffer.append(", done=").append(done);
		buffer.append(" ]");
		return buffer.toString();
	}

	@Override
	public void fromProtobuf(Message message) throws ProtoException {
		// Rejects null or any other message type with a ProtoException before any field is
		// touched.
		if (message == null || !(message instanceof BackupMessages.FileContents)) {
			throw new ProtoException("Could not deserialize " + this.getClass().getName()
					+ ". The incoming protobuf message is invalid.");
		}

		BackupMessages.FileContents protoMessage = (BackupMessages.FileContents) message;

		// Only fields present in the message overwrite current values; absent ones keep what this
		// instance already held.
		if (protoMessage.hasFileId()) {
			fileId = new FileId(protoMessage.getFileId().toByteArray());
		}
		if (protoMessage.hasNumFiles()) {
			numFiles = protoMessage.getNumFiles();
		}
		if (protoMessage.hasNumDirectories()) {
			numDirectories = protoMessage.getNumDirectories();
		}
		if (protoMessage.hasSize()) {
			size = protoMessage.getSize();
		}
		if (protoMessage.hasDone()) {
			done = protoMessage.getDone();
		}

	}

	@Override
	public Message toProtobuf() {
		BackupMessages.FileContents.Builder builder = BackupMessages.FileContents.newBuilder();

		// A null fileId leaves the field unset, which fromProtobuf then skips; the counters and
		// done are always written, zeros included.
		if (fileId != null) {
			builder.setFileId(ByteString.copyFrom(fileId.array()));
		}
		builder.setNumFiles(numFiles);
		builder.setNumDirectories(numDirectories);
		builder.setSize(size);
		builder.setDone(done);

		assert builder.isInitialized();

		return builder.build();
	}

}
