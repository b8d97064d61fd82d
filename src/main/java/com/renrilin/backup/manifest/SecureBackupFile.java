package com.renrilin.backup.manifest;

import com.renrilin.crypto.CryptoException;
import com.renrilin.crypto.ICipherPair;
import com.renrilin.crypto.MD5Value;
import com.renrilin.io.path.FileId;
import com.renrilin.os.file.FileStat;
import com.renrilin.protos.BackupMessages;
import com.renrilin.protos.ProtoException;
import com.renrilin.utils.Utf8;
import com.google.protobuf.ByteString;
import com.google.protobuf.Message;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A securable BackupFile. The normal make-up is the same as a 
 * BackupFile except the source path is encrypted. The decrypted
 * BackupFile is created on demand and cached by this object.
 * 
 */
public class SecureBackupFile
	implements IBackupFile, Comparable<SecureBackupFile>, Serializable
{

	private static final long serialVersionUID = -1133841568946205930L;

	private static final int TYPE_SIZE = 1;

	/**
	 * The length prefix is a two-byte short. With two 16-byte IDs and the type byte, each entry
	 * has 35 fixed bytes, so a 20-byte encrypted path serializes to 55 bytes.
	 */
	private static final int PATH_BYTES_SIZE = 2;

	/**
	 * How much space a file ID takes up
	 */
	private static final int FILE_ID_SIZE = 16;

	/**
	 * How much space a parent fil ID takes up
	 */
	private static final int PARENT_FILE_ID_SIZE = 16;

	/**
	 * The amount of data that is not the encPathBytes.
	 */
	public static final int FIXED_SIZE = FILE_ID_SIZE + PARENT_FILE_ID_SIZE + TYPE_SIZE
			+ PATH_BYTES_SIZE;
	
	private FileId fileId;

	private byte[] encPathBytes;

	private FileId parentFileId;

	/**
	 * Should be one of FileStat.* file type constants.
	 */
	private byte fileType;

	/**
	 * Cache of the decrypted file. It is not serialized, so after deserialization it is rebuilt by
	 * toBackupFile. The encrypting constructor fills it at once.
	 */
	private transient BackupFile backupFile;


	/**
	 * Default constructor for serialization
	 */
	public SecureBackupFile()
	{
	}


	/**
	 * Constructs a SecureBackupFile based upon the the parameters provided.
	 * 
	 * @param fileId
	 *            the file ID.
	 * @param parentFileId
	 *            the parent file ID.
	 * @param fileType
	 *            one of FileStat constants for file type.
	 * @param encPathBytes
	 *            the encrypted source path.
	 */
	public SecureBackupFile(FileId fileId, FileId parentFileId, byte fileType,
			byte[] encPathBytes)
	{
		this.fileId = fileId;
		this.parentFileId = parentFileId;
		this.fileType = fileType;
		this.encPathBytes = encPathBytes;
	}


	/**
	 * Constructs a SecureBackupFile from its serialized bytes.
	 * 
	 * @param bytes
	 *            the bytes that containing the backup file data.
	 */
	public SecureBackupFile(byte[] bytes)
	{
		this(ByteBuffer.wrap(bytes));
	}


	/**
	 * Constructs a SecureBackupFile from its serialized bytes.
	 * 
	 * @param buf
	 *            the ByteBuffer containing the backup file data.
	 */
	public SecureBackupFile(ByteBuffer buf)
	{
		// Fields are read in the order toBytes writes them. The buffer is left just past the path,
		// so further data such as a Version can be read from the same buffer.
		this.fileId = new FileId(MD5Value.getMD5Bytes(buf));
		this.parentFileId = new FileId(MD5Value.getMD5Bytes(buf));
		this.fileType = buf.get();

		// Read as a signed short; a negative value makes the array allocation below throw
		// NegativeArraySizeException.
		short pathLen = buf.getShort();

		this.encPathBytes = new byte[pathLen];
		buf.get(this.encPathBytes);
	}


	/**
	 * Constructs a SecureBackupFile from the values in the BackupFile object.
	 * 
	 * @param backupFile
	 *            the backupFile to create this bean.
	 * @param cipher
	 *            The payload cipher that will be used to encrypt the backupFile
	 * @throws CryptoException
	 */
	public SecureBackupFile(BackupFile backupFile, ICipherPair cipher)
		throws CryptoException
	{
		try
		{
			// Keeping the plaintext file means toBackupFile on this instance never has to decrypt.
			this.backupFile = backupFile;

			this.fileId = backupFile.getFileId();
			this.parentFileId = backupFile.getParentFileId();
			this.fileType = backupFile.getFileType();
			// The path is UTF-8 encoded before encryption; toBackupFile decodes with UTF-8 after
			// decryption.
			this.encPathBytes = cipher.encrypt(Utf8.getBytes(backupFile
					.getSourcePath()));
		}
		catch (CryptoException e)
		{
			// encPathBytes is still null here, so the message shows encPathBytes.length=-1.
			throw new CryptoException(
					"BackupFileEntry(): CryptoException " + this + ", " + e, e);
		}
	}


	/**
	 * Returns the backupFile repesented by this bean.
	 * 
	 * @param cipher
	 *            The payload cipher that will be used to decrypt.
	 * @return The backup file with the decrypted source path.
	 * @throws CryptoException
	 */
	public synchronized BackupFile toBackupFile(ICipherPair cipher)
		throws CryptoException
	{
		// Decrypts at most once per instance; once cached, the cipher passed on later calls is not
		// used.
		if (backupFile == null)
		{
			try
			{
				
				// An empty encrypted path becomes the empty string without calling the cipher.
				String s = encPathBytes.length > 0 ?  
				    Utf8.newString(cipher.decrypt(encPathBytes)) : "";

				backupFile = new BackupFile(fileId, parentFileId, fileType, s);
			}
			catch (CryptoException e)
			{
				throw new CryptoException("toBackupFile(): CryptoException "
						+ this + ", " + e, e);
			}
		}

		return backupFile;
	}


	/**
	 * Returns the file ID's string form; the plain path is only available through toBackupFile.
	 */
	public String getSourcePath()
	{
		return fileId.toString();
	}


	public FileId getFileId()
	{
		return this.fileId;
	}


	public FileId getParentFileId()
	{
		return this.parentFileId;
	}


	public byte getFileType()
	{
		return this.fileType;
	}


	public boolean isFile()
	{
		return FileStat.isFile(fileType);
	}


	public boolean isDirectory()
	{
		return FileStat.isDirectory(fileType);
	}


	public boolean isSymlink()
	{
		return FileStat.isSymlink(fileType);
	}
	
	public boolean isResourceFile()
	{
		return FileStat.isResourceFile(fileType);
	}
	
	public boolean isSpecialFile()
	{
		return FileStat.isSpecialFile(fileType);
	}


	/**
	 * Returns the encrypted source path.
	 * 
	 * @return the encPathBytes
	 */
	public byte[] getEncPathBytes()
	{
		return this.encPathBytes;
	}
	

	public int toBytesLength() {
		return encPathBytes.length + FIXED_SIZE;
	}
	

	public byte[] toBytes()
	{
		// The buffer is sized exactly, so array() holds only this entry.
		ByteBuffer buf = ByteBuffer.allocate(toBytesLength()); 

		toBytes(buf, encPathBytes);
		
		return buf.array();
	}


	/**
	 * Writes at the buffer's current position; the caller must leave toBytesLength() bytes
	 * remaining.
	 */
	public void toBytes(ByteBuffer buf)
	{
		toBytes(buf, encPathBytes);
	}
	

	/**
	 * Flattens this entry into the buffer. Entry is:
	 * [fileId : parentFileId : fileType : pathLen : path bytes]
	 * 
	 * @param buf
	 *            the buffer to write to.
	 * @param encPathBytes
	 *            the encrypted path bytes to write.
	 */
	private void toBytes(ByteBuffer buf, byte[] encPathBytes)
	{
		// The reading constructor expects this two-byte length directly before the path bytes.
		short pathLen = (short) encPathBytes.length;

		buf.put(fileId.array());
		buf.put(parentFileId.array());
		buf.put(fileType);
		buf.putShort(pathLen);
		buf.put(encPathBytes);
	}


	/**
	 * Implementes Compareable. Instances are ordered by fileId alone.
	 * 
	 * @param another
	 *            the other SecureBackupFile
	 * @return the comparison result
	 */
	public int compareTo(SecureBackupFile another)
	{
		// Two entries with the same fileId compare equal, so a sorted set keeps only one of them.
		return getFileId().compareTo(another.getFileId());
	}


	/**
	 * Returns the entries SERIALIZED, each into a byte array (see #toBytes()).
	 * 
	 * @param backupFilesEntries
	 * @return the entries as an array of byte arrays
	 */
	public static Object[] toBytes(
			Collection<SecureBackupFile> backupFilesEntries)
	{
		// A null collection gives an empty array.
		Object[] byteArrays = new Object[backupFilesEntries == null ? 0
				: backupFilesEntries.size()];

		if (backupFilesEntries != null)
		{
			int i = 0;
			for (SecureBackupFile entry : backupFilesEntries)
			{
				byteArrays[i] = entry.toBytes();
				i++;
			}
		}

		return byteArrays;
	}


	/**
	 * Constructs and returns a SecureBackupFile List
	 * 
	 * @param byteArrays
	 *            the backup file entry byte arrays
	 * @return the backup files
	 */
	public static List<SecureBackupFile> fromBytes(Object[] byteArrays)
	{
		// byteArrays must not be null, and every element must be a byte[] or the cast fails.
		List<SecureBackupFile> backupFiles = new ArrayList<SecureBackupFile>(
				byteArrays.length);
		fromBytesToTarget(byteArrays, backupFiles);
		return backupFiles;
	}

	
	/**
	 * @param byteArrays
	 *            the backup file entry byte arrays
	 * @param target
	 *            the collection to populate from the byteArrays.
	 */
	public static void fromBytesToTarget(Object[] byteArrays,
			Collection<SecureBackupFile> target)
	{
		for (Object element : byteArrays)
		{
			element = (byte[]) element;
			byte[] byteArray = (byte[]) element;
			target.add(new SecureBackupFile(byteArray));
		}
	}


	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder("SecureBackupFile[");
		sb.append(fileId);
		sb.append(", parent=").append(parentFileId);
		sb.append(", type=").append(fileType);
		// -1 marks a missing path, as in a default-constructed instance.
		sb.append(", encPathBytes.length=").append((encPathBytes != null) ?
		    encPathBytes.length : -1);
		sb.append("]");

		return sb.toString();
	}


	public String toFMFRecordString()
	{
		StringBuffer buffer = new StringBuffer();
		buffer.append(fileId);

		buffer.append(",").append(parentFileId);
		buffer.append(",").append(fileType);
		buffer.append(",").append((encPathBytes != null) ?
		    encPathBytes.length : -1);
		return buffer.toString();
	}

	
	public void fromProtobuf(Message message) throws ProtoException {
		if (message == null || ! (message instanceof BackupMessages.SecureBackupFile)) {
			throw new ProtoException("Could not deserialize " + getClass().getName() + 
					". The incoming protobuf message is invalid."); 
		}
		BackupMessages.SecureBackupFile protoMessage = (BackupMessages.SecureBackupFile) message;

		// Absent fields leave the current values, which stay null on a default-constructed
		// instance.
		if (protoMessage.hasFileId()) {
			this.fileId = new FileId(protoMessage.getFileId().toByteArray());
		}
		if (protoMessage.hasParentFileId()) {
			this.parentFileId = new FileId(protoMessage.getParentFileId().toByteArray());
		}
		// Only the first byte is used; an empty value leaves fileType unchanged.
		if (protoMessage.hasFileType() && protoMessage.getFileType().size() > 0) {
			this.fileType = protoMessage.getFileType().byteAt(0);
		}
		if (protoMessage.hasEncodedPathBytes()) {
			this.encPathBytes = protoMessage.getEncodedPathBytes().toByteArray();
		}
	}
	
	public Message toProtobuf() {
		BackupMessages.SecureBackupFile.Builder builder = BackupMessages.SecureBackupFile.newBuilder();
		if (fileId != null) {
			builder.setFileId(ByteString.copyFrom(fileId.array()));
		}
		if (parentFileId != null) {
			builder.setParentFileId(ByteString.copyFrom(parentFileId.array()));
		}
		// fileType is always sent as a single byte, even when it is 0.
		builder.setFileType(ByteString.copyFrom(new byte[]{fileType}));
		if (encPathBytes != null) {
			builder.setEncodedPathBytes(ByteString.copyFrom(encPathBytes));
		}
		// These flags are derived from fileType; fromProtobuf does not read them back.
		BackupMessages.FileAttributes.Builder fileAttrBuilder = BackupMessages.FileAttributes.newBuilder();
		fileAttrBuilder.setIsFile(isFile());
		fileAttrBuilder.setIsDirectory(isDirectory());
		fileAttrBuilder.setIsSymlink(isSymlink());
		fileAttrBuilder.setIsResourceFile(isResourceFile());
		fileAttrBuilder.setIsSpecialFile(isSpecialFile());
		
        assert fileAttrBuilder.isInitialized();
        
        builder.setFileAttributes(fileAttrBuilder.build());
        
        assert builder.isInitialized();
        
        return builder.build();
	}
}
