/*
 * Extends a Version with the handler id, an optional metadata block number, a checksum over the
 * source blocks and an array of per-block longs, and serialises them after the 41-byte Version
 * record. Reading accepts data formats 0 to 2, each older format lacking some of the fields, while
 * writing always produces the full format-2 layout that the single-argument constructor reads
 * back.
 */
package com.renrilin.backup.manifest;

import com.renrilin.crypto.MD5Value;
import com.renrilin.utils.LangUtils;

import java.io.Serializable;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public class VersionData extends Version implements Serializable
{
	private static final long serialVersionUID = -7498979818024073975L;
	
	public static final int NO_METADATA = -1;
	
	/**
	 * 41 bytes of Version + 2 for handlerId + 8 for metadataBlockNumber + 16 for
	 * sourceBlocksChecksum + 4 for the block count = 71.
	 */
	static final int FIXED_PORTION_SIZE = 71;

	private short handlerId = -1;
	private long metadataBlockNumber = NO_METADATA;
	private final MD5Value sourceBlocksChecksum;
	private final long blockInfo[];

	// metadataBlockNumber present from version 1, sourceBlocksChecksum from version 2
	public VersionData(final int dataFormatVersion, final ByteBuffer buf)
	{
		super( dataFormatVersion, buf );
		this.handlerId = buf.getShort();
		// Format 0 leaves metadataBlockNumber at NO_METADATA, and formats 0 and 1 leave
		// sourceBlocksChecksum null.
		if( dataFormatVersion > 0 )
		{
			this.metadataBlockNumber = buf.getLong();
		}
		if( dataFormatVersion > 1 )
		{
			sourceBlocksChecksum = MD5Value.getNullableMD5Bytes( buf );
		}
		else
		{
			sourceBlocksChecksum = null;
		}
		// The block count is an int followed by that many 8-byte entries.
		int num = buf.getInt();
		blockInfo = new long[num];
		for( int i = 0; i < blockInfo.length; i++ )
		{
			blockInfo[i] = buf.getLong();
		}
	}

	public VersionData(final Version version, final short handlerId, final long metadataBlockNumber, final MD5Value sourceBlocksChecksum, final long[] blockInfo)
	{
		super( version );
		this.handlerId = handlerId;
		this.metadataBlockNumber = metadataBlockNumber;
		this.sourceBlocksChecksum = sourceBlocksChecksum;
		this.blockInfo = blockInfo;
	}

	public VersionData(final ByteBuffer buf)
	{
		this( 2, buf );
	}

	public short getHandlerId()
	{
		return this.handlerId;
	}

	void setHandlerId(final short handlerId)
	{
		this.handlerId = handlerId;
	}

	public void setMetadataBlockNumber(final long metadataBlockNumber)
	{
		this.metadataBlockNumber = metadataBlockNumber;
	}

	public long getMetadataBlockNumber()
	{
		return this.metadataBlockNumber;
	}

	public MD5Value getSourceBlocksChecksum()
	{
		return sourceBlocksChecksum;
	}

	public long[] getBlockInfo()
	{
		return this.blockInfo;
	}

	public boolean isEmpty()
	{
		return this.blockInfo == null || this.blockInfo.length == 0;
	}

	public int toVersionDataBytesLength()
	{
		// With 3 block entries the record is 3 * 8 + 71 = 95 bytes.
		return ( blockInfo != null ? blockInfo.length : 0 ) * 8 + FIXED_PORTION_SIZE;
	}

	final byte[] toVersionDataBytes()
	{
		final ByteBuffer buf = ByteBuffer.allocate( toVersionDataBytesLength() );
		toVersionDataBytes( buf );
		((Buffer) buf).flip();
		// The buffer is allocated at the exact record length, so the backing array is the full
		// record.
		return buf.array();
	}

	final public void toVersionDataBytes(final ByteBuffer buf)
	{
		super.toVersionBytes( buf );
		buf.putShort( this.handlerId );
		buf.putLong( this.metadataBlockNumber );
		buf.put( MD5Value.toNullBytes( sourceBlocksChecksum ) );
		// A null blockInfo is written as count 0 and read back as an empty array, so isEmpty is
		// true both before and after a round trip.
		buf.putInt( this.blockInfo != null ? this.blockInfo.length : 0 );
		if( this.blockInfo != null && this.blockInfo.length > 0 )
		{
			for( int i = 0; i < this.blockInfo.length; i++ )
			{
				long info = this.blockInfo[i];
				buf.putLong( info );
			}
		}
	}

	@Override
	public String toString()
	{
		final StringBuilder b = new StringBuilder();
		b.append( "VersionData[" );
		b.append( super.toString() );
		b.append( ", handlerId = " ).append( this.handlerId );
		b.append( ", metadataBlockNumber = " ).append( this.metadataBlockNumber );
		b.append( ", sourceBlocksChecksum = " ).append( this.sourceBlocksChecksum );
		b.append( ", #blockInfo = " ).append( this.blockInfo != null ? this.blockInfo.length : 0 );
		b.append( "]" );
		return b.toString();
	}

	public String toDebugString()
	{
		final StringBuilder b = new StringBuilder();
		b.append( toString() );
		b.append( "::" ).append( LangUtils.toString( this.blockInfo ) );
		return b.toString();
	}
}
