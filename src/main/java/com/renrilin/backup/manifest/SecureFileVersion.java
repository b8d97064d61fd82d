package com.renrilin.backup.manifest;

import com.renrilin.crypto.CryptoException;
import com.renrilin.crypto.ICipherPair;
import com.renrilin.io.path.FileId;
import com.renrilin.protos.BackupMessages;
import com.renrilin.protos.IProtobufSerializable;
import com.renrilin.protos.ProtoException;
import com.renrilin.utils.LangUtils;
import com.google.protobuf.Message;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.TreeSet;

/**
 * Encrypted mapping of a BackupFile's sourcePath to a Version. Internally we
 * keep a reference to SecureBackupFile to simplify serialization of this object
 * as it already knows how to serialize itself in our private binary format.
 * 
 * 
 */
public class SecureFileVersion implements IFileVersion, Comparable<SecureFileVersion>,
		Serializable, IProtobufSerializable
{
	private static final long serialVersionUID = -7837402115785234918L;
	
	private SecureBackupFile backupFile;

	private Version version;
	
	/**
	 * For Serializable
	 */
	public SecureFileVersion()
	{
		super();
	}

	
	public SecureFileVersion(SecureBackupFile backupFile, Version version)
	{
		super();
		this.backupFile = backupFile;
		this.version = version;
	}

	
	public SecureFileVersion(byte[] bytes)
	{
		this(ByteBuffer.wrap(bytes));
	}

	
	/**
	 * Constructor for flattening a SecureFileVersion object off the disk.
	 * 
	 * @param buf
	 *            the byte buffer of the serialized entry data.
	 */
	public SecureFileVersion(ByteBuffer buf)
	{
		// The backup file entry must be read first; it leaves the buffer positioned at the version
		// bytes.
		this.backupFile = new SecureBackupFile(buf);
		this.version = new Version(buf);
	}

	
	public SecureFileVersion(FileVersion fileVersion, ICipherPair cipher)
		throws CryptoException
	{
		// Encrypts the source path with cipher; the version is taken as is.
		this.backupFile = new SecureBackupFile(fileVersion.getBackupFile(), cipher);
		this.version = fileVersion.getVersion();
	}
	
	
	/**
	 * Construct a normal FileVersion object
	 * 
	 * @param cipher
	 * @return the file version
	 * @throws CryptoException
	 */
	public FileVersion toFileVersion(ICipherPair cipher)
			throws CryptoException
	{
		// The decrypted backup file is cached in the SecureBackupFile, so repeated calls decrypt
		// only once.
		return new FileVersion(backupFile.toBackupFile(cipher), version);
	}

	
	public FileId getFileId()
	{
		return backupFile.getFileId();
	}
	
	
	public long getTimestamp()
	{
		return version.getTimestamp();
	}


	public SecureBackupFile getBackupFile()
	{
		return backupFile;
	}


	public Version getVersion()
	{
		return version;
	}


	public void setVersion(Version version)
	{
		this.version = version;
	}


	/**
	 * Delegates to the version to return whether or not it is a file.
	 * @see IFileVersion#isFile()
	 */
	public boolean isFile()
	{
		// The type comes from the version, not from the fileType stored in the backup file.
		return version.isFile();
	}


	/**
	 * Delegates to the version to return whether or not it is a directory.
	 * @see IFileVersion#isDirectory()
	 */
	public boolean isDirectory()
	{
		return version.isDirectory();
	}


	/**
	 * Delegates to the version to return whether or not it is symlink.
	 * @see IFileVersion#isSymlink()
	 */
	public boolean isSymlink()
	{
		return version.isSymlink();
	}
	
	
	public boolean isResourceFile()
	{
		return version.isResourceFile();
	}


	public int compareTo(SecureFileVersion another)
	{
		// Orders by fileId first, then version, so a sorted set can keep several versions of one
		// file.
		int compare = getBackupFile().compareTo(another.getBackupFile());

		if (compare == 0)
		{
			compare = getVersion().compareTo(another.getVersion());
		}

		return compare;
	}

	
	public int toBytesLength()
	{
		// Total of the backup file entry bytes plus the version bytes, which toBytes writes back
		// to back.
		return backupFile.toBytesLength() + version.toVersionBytesLength();
	}
	

	public byte[] toBytes()
	{
		ByteBuffer buf = ByteBuffer.allocate(toBytesLength());
		
		this.toBytes(buf);
		
		return buf.array();
	}
	

	/**
	 * Writes in the order the ByteBuffer constructor reads: backup file entry, then version.
	 */
	public final void toBytes(ByteBuffer buf)
	{
		backupFile.toBytes(buf);
		
		version.toVersionBytes(buf);
	}

	
	/**
	 * Returns the SERIALIZED flattened maps as collection of byte[]
	 * 
	 * @see #toBytes()
	 * @param fileVersions
	 * @return the SERIALIZED flattened maps as collection of byte[]
	 */
	public static Object[] toBytes(Collection<SecureFileVersion> fileVersions)
	{
		// A null collection gives an empty array.
		Object[] byteArrays = new Object[fileVersions == null ? 0
				: fileVersions.size()];

		if (fileVersions != null)
		{
			int i = 0;
			for (SecureFileVersion fileVersion : fileVersions)
			{
				byteArrays[i] = fileVersion.toBytes();
				i++;
			}
		}

		return byteArrays;
	}


	/**
	 * Pass in a set of byte arrays and runs SecureFileVersion constructor with
	 * each element of the set
	 * 
	 * @param byteArrays
	 * @return FileVersion sorted set
	 */
	public static TreeSet<SecureFileVersion> fromBytes(Object[] byteArrays)
	{
		// Entries with the same fileId and an equal version collapse to one in the sorted set.
		TreeSet<SecureFileVersion> fileVersions = new TreeSet<SecureFileVersion>();
		for (Object element : byteArrays)
		{
			element = (byte[]) element;
			byte[] byteArray = (byte[]) element;
			fileVersions.add(new SecureFileVersion(byteArray));
		}
		return fileVersions;
	}

	
	@Override
	public String toString()
	{
		StringBuilder b = new StringBuilder();
		
		b.append(LangUtils.getClassShortName(this.getClass()))
			.append("@").append(this.hashCode())
			.append("[ ");
		
		b.append("backupFileEntry = ").append(backupFile);
		b.append(", version = ").append(version);
		
		b.append("]");

		return b.toString();
	}


	public String toFMFRecordString()
	{
		StringBuffer buffer = new StringBuffer();
		buffer.append(backupFile.toFMFRecordString());
		buffer.append(",").append(version.toFMFRecordString());
		return buffer.toString();
	}

	
	public void fromProtobuf(Message message) throws ProtoException {
		if (message == null || ! (message instanceof BackupMessages.SecureFileVersion)) {
			throw new ProtoException("Could not deserialize " + getClass().getName() + 
					". The incoming protobuf message is invalid."); 
		}
		BackupMessages.SecureFileVersion protoMessage = (BackupMessages.SecureFileVersion) message;

		// A missing sub-message leaves the field as it was, null on a default-constructed
		// instance.
		if (protoMessage.hasBackupFile()) {
			this.backupFile = new SecureBackupFile();
			this.backupFile.fromProtobuf(protoMessage.getBackupFile());
		}
		if (protoMessage.hasVersion()) {
			this.version = new Version();
			this.version.fromProtobuf(protoMessage.getVersion());
		}
	}


	public Message toProtobuf() {
		BackupMessages.SecureFileVersion.Builder builder = BackupMessages.SecureFileVersion.newBuilder();
		if (backupFile != null) {
			builder.setBackupFile((com.renrilin.protos.BackupMessages.SecureBackupFile) backupFile.toProtobuf());
		}
		if (version != null) {
			builder.setVersion((com.renrilin.protos.BackupMessages.Version) version.toProtobuf());
		}
		assert builder.isInitialized();
		return builder.build();
	}
}
