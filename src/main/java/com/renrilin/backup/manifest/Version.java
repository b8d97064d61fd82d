/*
 * Describes one state of a backed-up file (timestamp, source modification time, length, content
 * MD5 and file type) and converts it to and from a fixed 41-byte binary record and a protobuf
 * message. The ByteBuffer constructor and toVersionBytes read and write the same field order, and
 * the static toBytes and fromBytes apply them to whole collections. A version marked deleted
 * carries the DELETED checksum instead of a content digest, which isDeleted checks.
 */
package com.renrilin.backup.manifest;

import com.renrilin.crypto.MD5Value;
import com.renrilin.os.file.FileStat;
import com.renrilin.protos.BackupMessages;
import com.renrilin.protos.IProtobufSerializable;
import com.renrilin.protos.ProtoException;
import com.google.protobuf.ByteString;
import com.google.protobuf.Message;

import java.io.File;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class Version implements Comparable<Version>, Serializable, IProtobufSerializable {

	private static final long serialVersionUID = -5949771809843897284L;

	/**
	 * A checksum made entirely of 0xFF bytes marks a deletion; deleted() sets it and isDeleted()
	 * tests for it.
	 */
	public static final MD5Value DELETED = new MD5Value( new byte[] { (byte) 255, (byte) 255, (byte) 255, (byte) 255, (byte) 255, (byte) 255, (byte) 255, (byte) 255,
			(byte) 255, (byte) 255, (byte) 255, (byte) 255, (byte) 255, (byte) 255, (byte) 255, (byte) 255 } );


	// timestamp, sourceLastModified, sourceLength (8 each) + checksum (16) + fileType (1)
	public static final int RECORD_LENGTH = 41;

	/**
	 * Stays -1 unless a constructor or fromProtobuf supplies a timestamp.
	 */
	private long timestamp = -1;
	private long sourceLastModified;
	private long sourceLength;
	private MD5Value sourceChecksum;
	private byte fileType;

	public Version() {
	}

	/**
	 * Fields are read in the exact order toVersionBytes writes them; dataFormatVersion is not
	 * consulted here, and VersionData uses it for the fields it reads afterwards.
	 */
	public Version(final int dataFormatVersion, final ByteBuffer buf) {
		this.timestamp = buf.getLong();
		this.sourceLastModified = buf.getLong();
		this.sourceLength = buf.getLong();
		this.sourceChecksum = MD5Value.newMD5Value( MD5Value.getMD5Bytes( buf, true ) );
		this.fileType = buf.get();
	}

	public Version(final long timestamp, final long sourceLastModified, final long sourceLength, final MD5Value sourceChecksum, final byte fileType) {
		this.timestamp = timestamp;
		this.sourceLastModified = sourceLastModified;
		this.sourceLength = sourceLength;
		this.sourceChecksum = sourceChecksum;
		this.fileType = fileType;
	}

	/**
	 * Length is taken only for regular and resource files; for other types it stays 0, and the
	 * checksum is left null in every case.
	 */
	public Version(final long timestamp, final FileStat fileStat) {
		this.timestamp = timestamp;
		this.sourceLastModified = fileStat.lastModified();
		this.fileType = fileStat.getFileType();
		if( fileStat.isFile() || fileStat.isResourceFile() ) {
			this.sourceLength = fileStat.length();
		}
	}

	public Version(final long timestamp, final File sourceFile) {
		this.timestamp = timestamp;
		this.sourceLastModified = sourceFile.lastModified();
		this.fileType = FileStat.getFileType( sourceFile );
		if( FileStat.isFile( fileType ) || FileStat.isResourceFile( fileType ) ) {
			this.sourceLength = sourceFile.length();
		}
	}

	/**
	 * The checksum object is shared with the source version, not duplicated.
	 */
	public Version(final Version another) {
		this.timestamp = another.timestamp;
		this.sourceLastModified = another.sourceLastModified;
		this.sourceLength = another.sourceLength;
		this.sourceChecksum = another.sourceChecksum;
		this.fileType = another.fileType;
	}

	public Version(final byte[] bytes) {
		this( ByteBuffer.wrap( bytes ) );
	}

	public Version(final ByteBuffer buf) {
		// Raw bytes are always read as data format 2.
		this( 2, buf );
	}

	public long getTimestamp() {
		return this.timestamp;
	}

	public void setSourceLastModified(final long sourceLastModified) {
		this.sourceLastModified = sourceLastModified;
	}

	public long getSourceLastModified() {
		return this.sourceLastModified;
	}

	public long getSourceLength() {
		return this.sourceLength;
	}

	public MD5Value getSourceChecksum() {
		return this.sourceChecksum;
	}

	public void setSourceChecksum(final MD5Value sourceChecksum) {
		this.sourceChecksum = sourceChecksum;
	}

	public boolean isDeleted() {
		// A null checksum counts as not deleted.
		return is( this.sourceChecksum, DELETED );
	}

	protected boolean is(final MD5Value value, final MD5Value type) {
		return value == null ? false : value.equals( type );
	}

	/**
	 * Length becomes 0 and the modification time is set to the deletion timestamp itself.
	 */
	public void deleted(final long timestamp) {
		this.timestamp = timestamp;
		this.sourceChecksum = DELETED;
		this.sourceLength = 0;
		this.sourceLastModified = timestamp;
	}

	public byte getFileType() {
		return this.fileType;
	}

	void setFileType(final byte fileType) {
		this.fileType = fileType;
	}

	public boolean isFile() {
		return FileStat.isFile( this.fileType );
	}

	public boolean isDirectory() {
		return FileStat.isDirectory( this.fileType );
	}

	public boolean isSymlink() {
		return FileStat.isSymlink( this.fileType );
	}

	public boolean isResourceFile() {
		return FileStat.isResourceFile( this.fileType );
	}

	public boolean isSpecialFile() {
		return FileStat.isSpecialFile( this.fileType );
	}

	@Override
	public int compareTo(final Version another) {
		final long tz1 = getTimestamp();
		final long tz2 = another.getTimestamp();
		int i;
		if( tz1 < tz2 ) {
			i = -1;
		} else if( tz1 == tz2 ) {
			i = 0;
		} else {
			i = 1;
		}
		// Equal timestamps fall back to checksum order, so this version's checksum must be
		// non-null whenever the timestamps match.
		return i == 0 ? getSourceChecksum().compareTo( another.getSourceChecksum() ) : i;
	}

	/**
	 * Writes 8 + 8 + 8 + 16 + 1 = 41 bytes, matching RECORD_LENGTH and the read order of the
	 * ByteBuffer constructor.
	 */
	final void toVersionBytes(final ByteBuffer buf) {
		buf.putLong( this.timestamp );
		buf.putLong( this.sourceLastModified );
		buf.putLong( this.sourceLength );
		buf.put( MD5Value.toNullBytes( this.sourceChecksum ) );
		buf.put( this.fileType );
	}

	public int toVersionBytesLength() {
		return RECORD_LENGTH;
	}

	final public byte[] toVersionBytes() {
		// The buffer is sized exactly to one record, so its backing array is the complete record.
		final ByteBuffer buf = ByteBuffer.allocate( RECORD_LENGTH );
		toVersionBytes( buf );
		return buf.array();
	}

	public static Object[] toBytes(final Collection<Version> versions) {
		// A null collection gives a zero-length array.
		final Object[] byteArrays = new Object[versions == null ? 0 : versions.size()];
		if( versions != null ) {
			int i = 0;
			for( final Version version : versions ) {
				byteArrays[i] = version.toVersionBytes();
				i++;
			}
		}
		return byteArrays;
	}

	public static List<Version> fromBytes(final Object[] byteArrays) {
		final List<Version> versions = new ArrayList<Version>( byteArrays.length );
		fromBytesToTarget( byteArrays, versions );
		return versions;
	}

	public static void fromBytesToTarget(final Object[] byteArrays, final Collection<Version> target) {
		for( Object element : byteArrays ) {
			// Every element must be a byte[] or the cast throws; each is parsed as data format 2.
			final byte[] byteArray = (byte[]) element;
			target.add( new Version( byteArray ) );
		}
	}

	@Override
	public String toString() {
		final StringBuffer buffer = new StringBuffer();
		buffer.append( "Version[" );
		buffer.append( "timestamp = " ).append( this.timestamp );
		buffer.append( ", sourceLastModified = " ).append( this.sourceLastModified );
		buffer.append( ", sourceLength = " ).append( this.sourceLength );
		buffer.append( ", sourceChecksum = " ).append( this.sourceChecksum );
		buffer.append( ", fileType = " ).append( this.fileType );
		buffer.append( "]" );
		return buffer.toString();
	}

	/**
	 * The fields of this version as a comma-separated record.
	 */
	public String toFMFRecordString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append( this.timestamp );
		buffer.append( "," ).append( this.sourceLastModified );
		buffer.append( "," ).append( this.sourceLength );
		buffer.append( "," ).append( this.sourceChecksum );
		buffer.append( "," ).append( this.fileType );
		return buffer.toString();
	}

	@Override
	public void fromProtobuf(final Message message) throws ProtoException {
		if( message == null || !(message instanceof BackupMessages.Version) ) {
			throw new ProtoException( "Could not deserialize " + getClass().getName() + ". The incoming protobuf message is invalid." );
		}
		final BackupMessages.Version protoMessage = (BackupMessages.Version) message;
		// Only fields present in the message overwrite this version; absent ones keep their
		// current values, so a fresh Version keeps timestamp -1 when none is sent.
		if( protoMessage.hasTimeStamp() ) {
			this.timestamp = protoMessage.getTimeStamp();
		}
		if( protoMessage.hasSourceLastModified() ) {
			this.sourceLastModified = protoMessage.getSourceLastModified();
		}
		if( protoMessage.hasSourceLength() ) {
			this.sourceLength = protoMessage.getSourceLength();
		}
		if( protoMessage.hasSourceChecksum() ) {
			this.sourceChecksum = new MD5Value( protoMessage.getSourceChecksum().toByteArray() );
		}
		// Only the first byte of the file type field is used, and an empty field leaves the type
		// unchanged.
		if( protoMessage.hasFileType() && protoMessage.getFileType().size() > 0 ) {
			this.fileType = protoMessage.getFileType().byteAt( 0 );
		}
	}

	@Override
	public Message toProtobuf() {
		final BackupMessages.Version.Builder builder = BackupMessages.Version.newBuilder();

		builder.setTimeStamp( this.timestamp );
		builder.setSourceLastModified( this.sourceLastModified );
		builder.setSourceLength( this.sourceLength );
		// A null checksum is left out of the message rather than encoded.
		if( this.sourceChecksum != null ) {
			builder.setSourceChecksum( ByteString.copyFrom( this.sourceChecksum.array() ) );
		}
		builder.setFileType( ByteString.copyFrom( new byte[] { this.fileType } ) );

		// The attribute flags are derived from fileType and are not stored separately in this
		// class.
		final BackupMessages.FileAttributes.Builder fileAttrBuilder = BackupMessages.FileAttributes.newBuilder();
		fileAttrBuilder.setIsFile( isFile() );
		fileAttrBuilder.setIsDirectory( isDirectory() );
		fileAttrBuilder.setIsSymlink( isSymlink() );
		fileAttrBuilder.setIsResourceFile( isResourceFile() );
		fileAttrBuilder.setIsSpecialFile( isSpecialFile() );
		assert fileAttrBuilder.isInitialized();

		builder.setFileAttributes( fileAttrBuilder.build() );

		assert builder.isInitialized();

		return builder.build();
	}

}
