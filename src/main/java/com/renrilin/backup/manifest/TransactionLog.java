/*
 * Keeps a file of fixed 53-byte transaction records on top of RecordFile, where each record
 * carries an MD5 chained from the previous non-removed record's checksum plus its own type,
 * timestamp and file id. commitTransaction finds the newest non-removed record (cached in
 * lastTransaction), derives the chained checksum, stamps it on the transaction and writes it at
 * the position RecordFile reports as empty. Readers turn each record into a typed Transaction by
 * its first byte, and lookups by checksum scan the checksum column from the end of the file. A
 * record with an unrecognised type byte makes the reading method log a warning and clear the whole
 * file. The public methods that touch the file or the cache synchronize on the log.
 */
package com.renrilin.backup.manifest;

import com.renrilin.backup.manifest.transaction.BlockRemoved;
import com.renrilin.backup.manifest.transaction.CorruptionDetected;
import com.renrilin.backup.manifest.transaction.FileRefresh;
import com.renrilin.backup.manifest.transaction.FileRemoved;
import com.renrilin.backup.manifest.transaction.FileTruncated;
import com.renrilin.backup.manifest.transaction.ITransaction;
import com.renrilin.backup.manifest.transaction.ManifestValidated;
import com.renrilin.backup.manifest.transaction.MissingParent;
import com.renrilin.backup.manifest.transaction.Transaction;
import com.renrilin.backup.manifest.transaction.VersionAdded;
import com.renrilin.backup.manifest.transaction.VersionReductionCompleted;
import com.renrilin.backup.manifest.transaction.VersionReductionPoint;
import com.renrilin.backup.manifest.transaction.VersionReductionStarted;
import com.renrilin.backup.manifest.transaction.VersionRemoved;
import com.renrilin.crypto.MD5Value;
import com.renrilin.exception.DebugException;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.io.RecordFile;
import com.renrilin.logging.Logger;
import com.renrilin.utils.ByteArray;
import com.twmacinta.util.MD5;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class TransactionLog extends RecordFile
{
	//--------------------------------------------------------------------------------------------------------------------
	//
	// Public Constants
	//
	//--------------------------------------------------------------------------------------------------------------------
	public static interface IRollbackHandler
	{
		/**
		 * Called during the rollback process: (a) init is called once with numToRollback, (b) rollback is called for each
		 * full batch of txs with the rollbackNeeded flag set to false, and finally, (c) rollback is called once with the
		 * remaining txs and the rollbackNeeded flag set to true.
		 */
		public void rollback( List<ITransaction> txs, boolean rollbackNeeded ) throws Exception;

		/**
		 * Called once, before any rollback call, with the number of records after the matching
		 * one; removed records are counted even though they are never handed over. It is not
		 * called when the checksum is not found.
		 */
		public void init( long numToRollback ) throws Exception;
	}

	/**
	 * Each record is type (1) + checksum (16) + timestamp (8) + file id (16) + a 12-byte custom
	 * area, so 1 + 16 + 8 + 16 + 12 = 53 bytes.
	 */
	public static final int CUSTOM_SIZE = 12;
	public static final int TX_RECORD_SIZE = 53;

	//--------------------------------------------------------------------------------------------------------------------
	//
	// Private Constants
	//
	//--------------------------------------------------------------------------------------------------------------------
	private static final String CSV_EXT = ".csv";

	/**
	 * Offset of the custom area: 1 + 16 + 8 + 16 = 41 bytes into a record.
	 */
	static final int CUSTOM_COL = 41;
	private static final int TIMESTAMP_COL = 1 + 16;
	private static final int FILE_ID_COL = 1 + 16 + 8;
	private static final int TX_TYPE_COL = 0;
	private static final int TX_MD5_COL = TX_TYPE_COL + 1;

	private static final int TX_TYPE_SIZE = 1;
	private static final int TX_MD5_SIZE = 16;
	private static final int TIMESTAMP_SIZE = 8;
	private static final int FILE_ID_SIZE = 16;

	private static final Logger log = Logger.getLogger( TransactionLog.class.getName() );

	//--------------------------------------------------------------------------------------------------------------------
	//
	// Private Members
	//
	//--------------------------------------------------------------------------------------------------------------------
	private ITransaction lastTransaction;

	//--------------------------------------------------------------------------------------------------------------------
	//
	// Public Routines for RandomAccessFile-like API: RecordFile
	//
	//--------------------------------------------------------------------------------------------------------------------
	public TransactionLog( String path ) throws FileNotFoundException, IOException
	{
		// RecordFile computes every record position in steps of this size.
		super( path, TX_RECORD_SIZE );
	}

	@Override
	protected void init() throws IOException
	{
		super.init();
		// The cache is dropped on (re)initialisation so the next lookup reads the file.
		resetLastTx();
	}

	@Override
	public synchronized long getNumRecords()
	{
		return super.getNumRecords();
	}

	@Override
	protected void cleanup()
	{
		super.cleanup();
	}

	@Override
	public synchronized void clear() throws IOException
	{
		super.clear();
	}

	@Override
	public synchronized void truncate( long numRecords ) throws IOException
	{
		super.truncate( numRecords );
		// Truncation may remove the cached record, so the cache is rebuilt on demand from what
		// remains.
		resetLastTx();
	}

	//--------------------------------------------------------------------------------------------------------------------
	//
	// Public Routines
	//
	//--------------------------------------------------------------------------------------------------------------------

	public synchronized void resetLastTx()
	{
		lastTransaction = null;
	}

	public synchronized ITransaction getLastTransaction() throws IOException
	{
		// On a cache miss the file is scanned from the newest record backwards; if the log is
		// empty or every record is removed, the result stays null and the next call scans again.
		if( lastTransaction == null )
		{
			try
			{
				for( long recordNum = getNumRecords() - 1; recordNum >= 0; recordNum-- )
				{
					long position = getRecordPosition( recordNum );
					ITransaction tx = getTransactionAtPosition( position );

					// iterate backwards over transactions until we find one that is not removed.
					if( !tx.isRemoved() )
					{
						lastTransaction = tx;
						break;
					}
				}
			}
			catch( UnknownTransactionException e )
			{
				DebugException d = new DebugException( "Unknown TX. Clearing." + e, e );
				log.warn( d.getMessage(), d );
				// After clearing, the method returns null because nothing was cached before the
				// bad record was hit.
				clear();
			}
		}

		return lastTransaction;
	}

	public synchronized void commitTransaction( ITransaction tx ) throws IOException
	{
		// This local shadows the field and is the predecessor in the checksum chain.
		ITransaction lastTransaction = getLastTransaction();
		// The first transaction in an empty log has no predecessor, so its checksum covers only
		// its own fields.
		MD5Value txChecksum = generateTxChecksum( tx, lastTransaction != null ? lastTransaction.getTxChecksum() : null );
		tx.setTxChecksum( txChecksum );
		addTransaction( tx );
	}

	public static MD5Value generateTxChecksum( ITransaction tx, MD5Value lastTxChecksum )
	{
		MD5 md5 = new MD5();
		if( lastTxChecksum != null )
		{
			md5.update( lastTxChecksum );
		}
		md5.update( tx.getTxType() );
		// Only the low 32 bits of the timestamp enter the digest because of the int cast;
		// timestamps differing only above bit 31 give the same checksum.
		md5.update( (int) tx.getTimestamp() );
		md5.update( tx.getFileId() );

		return( new MD5Value( md5.getValue() ) );
	}

	private synchronized void addTransaction( ITransaction tx ) throws IOException
	{
		long position = getEmptyPosition();
		writeTransaction( tx, position );
		// Updating the cache lets the next commit chain on this transaction without rereading the
		// file.
		lastTransaction = tx;
	}

	private synchronized void writeTransaction( ITransaction tx, long position ) throws IOException
	{
		ByteBuffer byteBuffer = tx.toByteBuffer();
		// A buffer of any other length would shift every later record, so it fails before anything
		// is written.
		if( byteBuffer.remaining() != recordSize )
		{
			throw new DebugRuntimeException( "Invalid record size! tx=" + tx + ", byteBuffer=" + byteBuffer + ", " + this );
		}
		super.write( byteBuffer, position );
	}

	private long getRecordPositionForTxChecksum( MD5Value txChecksumToFind ) throws IOException
	{
		byte[] checksumToFind = txChecksumToFind.array();
		ByteBuffer buf = ByteBuffer.allocate( TX_MD5_SIZE );
		long recordPosition;
		// Scanning newest first means a checksum that appears more than once resolves to its
		// latest record; the result is a byte position, not a record number.
		for( long recordNum = getNumRecords() - 1; recordNum >= 0; recordNum-- )
		{
			((Buffer) buf).clear();
			recordPosition = getRecordPosition( recordNum );
			get( buf, recordPosition + TX_MD5_COL );
			// The whole 16-byte buffer is compared with the target array, so a target of any other
			// length never matches.
			if( ByteArray.equals( buf.array(), checksumToFind ) )
			{
				return recordPosition;
			}
		}
		return -1;
	}

	public synchronized ArrayList<Transaction> getTransactions() throws IOException
	{
		Transaction tx;
		ArrayList<Transaction> txs = new ArrayList<Transaction>();
		try
		{
			long numRecords = getNumRecords();
			long position;
			for( long recordNum = 0; recordNum < numRecords; recordNum++ )
			{
				position = getRecordPosition( recordNum );
				tx = getTransactionAtPosition( position );
				// Removed records keep their slots in the file but are left out of the result.
				if( !tx.isRemoved() )
				{
					txs.add( tx );
				}
			}
		}
		catch( UnknownTransactionException e )
		{
			DebugException d = new DebugException( "Unknown TX. Clearing." + e, e );
			log.warn( d.getMessage(), d );
			clear();
			// Records already collected are dropped so the caller sees the same empty log as the
			// cleared file.
			txs.clear();
		}
		return txs;
	}

	private Transaction getTransactionAtPosition( long position ) throws UnknownTransactionException, IOException
	{
		return( newInstance( getRecordAtPosition( position ) ) );
	}

	public synchronized ITransaction getMatchingTransaction( MD5Value txChecksumToFind ) throws IOException
	{
		long pos = getRecordPositionForTxChecksum( txChecksumToFind );
		if( pos > -1 )
		{
			try
			{
				return( getTransactionAtPosition( pos ) );
			}
			catch( UnknownTransactionException e )
			{
				DebugException d = new DebugException( "Unknown TX. Clearing." + e, e );
				log.warn( d.getMessage(), d );
				clear();
			}
		}
		return( null );
	}

	/**
	 * Hands all non-removed transactions found after the last occurrence of the checksum (searching from the EOF) to
	 * the rollback handler in batches.
	 */
	public synchronized void rollbackTransactionsAfterTxChecksum( MD5Value lastTxChecksum, IRollbackHandler rollbackHandler, int batchSize ) throws Exception
	{
		ArrayList<ITransaction> txs = new ArrayList<ITransaction>( 100 );
		try
		{
			long position = getRecordPositionForTxChecksum( lastTxChecksum );
			if( position > -1 )
			{
				long dataSize = super.getDataSize();
				// For example, if the match starts 159 bytes before the end of the data, 159 / 53
				// - 1 = 2 records follow it.
				long numToRollback = (dataSize - position) / getRecordSize() - 1;
				rollbackHandler.init( numToRollback );
				for( ;; )
				{
					// Stepping first skips the matching record itself, so it is never rolled back.
					position += getRecordSize();
					if( position >= dataSize ) break;

					Transaction tx = getTransactionAtPosition( position );
					if( !tx.isRemoved() )
					{
						txs.add( tx );
						if( txs.size() >= batchSize )
						{
							rollbackHandler.rollback( txs, false );
							// A fresh list is used for each batch, so a handler holding an earlier
							// batch sees it unchanged.
							txs = new ArrayList<ITransaction>( 100 );
						}
					}
				}
			}
		}
		catch( UnknownTransactionException e )
		{
			DebugException d = new DebugException( "Unknown TX. Clearing." + e, e );
			log.warn( d.getMessage(), d );
			clear();
			// Batches already handed over stay handed over; the final call then receives an empty
			// list.
			txs = new ArrayList<ITransaction>( 100 );
		}
		// This final call with true happens on every path, including when the checksum is not
		// found, in which case the list is empty and init was never called.
		rollbackHandler.rollback( txs, true );
	}

	public synchronized MD5Value getChecksum() throws IOException
	{
		ITransaction lastTx = getLastTransaction();
		// An empty log yields the digest of no input, so callers always get a non-null value.
		return lastTx != null ? lastTx.getTxChecksum() : new MD5Value( new MD5().getValue() );
	}

	//--------------------------------------------------------------------------------------------------------------------
	//
	// Dumping Routines
	//
	//--------------------------------------------------------------------------------------------------------------------
	public synchronized void dumpTL( long timestamp )
	{
		// With timestamp 1234 the dump goes to the log's path followed by ".1234.csv".
		dumpTL( "." + timestamp + CSV_EXT );
	}

	public synchronized void dumpTL( String ext )
	{
		try( FileOutputStream out = new FileOutputStream( getPath() + ext ) )
		{
			dumpTL( null, out );
			out.flush();
		}
		catch( IOException e )
		{
			// I/O errors here are printed and not passed to the caller.
			e.printStackTrace();
		}
	}

	public synchronized void dumpTL( Logger log, OutputStream out ) throws IOException
	{
		try
		{
			dumpHeader( log, out );
			// Every record, removed ones included, is written, and the record count is re-read on
			// each pass.
			for( long i = 0; i < getNumRecords(); i++ )
			{
				dumpRecord( log, out, i );
			}
		}
		catch( UnknownTransactionException e )
		{
			DebugException d = new DebugException( "Unknown TX. Clearing." + e, e );
			// The logger parameter shadows the static logger, so the static one is named through
			// the class.
			TransactionLog.log.warn( d.getMessage(), d );
			// Lines already written to out remain there after the file is cleared.
			clear();
		}
	}

	private void dumpHeader( Logger log, OutputStream out ) throws IOException
	{
		dump(
				log,
				out,
				"txType,txMd5,timestamp,fileId,sourceLastMod,sourceLen,sourceMD5,fileType" );
	}

	private void dumpRecord( Logger log, OutputStream out, long recordNum ) throws UnknownTransactionException, IOException
	{
		Transaction tx = getTransactionAtPosition( getRecordPosition( recordNum ) );
		dump( log, out, tx.toTLRecordString() );
	}

	private void dump( Logger log, OutputStream out, String line ) throws IOException
	{
		if( log != null ) log.info( line );
		if( out != null ) out.write( (line + "\n").getBytes() );
	}

	private Transaction newInstance( ByteBuffer buf ) throws UnknownTransactionException
	{
		Transaction transaction;

		byte txType = buf.get();
		((Buffer) buf).rewind();
		switch( txType )
		{
			case 0:
				transaction = new VersionAdded( buf );
			break;
			case 1:
				transaction = new FileTruncated( buf );
			break;
			case 2:
				transaction = new VersionReductionPoint( buf );
			break;
			case 3:
				transaction = new VersionReductionCompleted( buf );
			break;
			case 4:
				transaction = new ManifestValidated( buf );
			break;
			case 5:
				transaction = new BlockRemoved( buf );
			break;
			case 6:
				transaction = new MissingParent( buf );
			break;
			case 7:
				transaction = new VersionRemoved( buf );
			break;
			case 8:
				transaction = new CorruptionDetected( buf );
			break;
			case 9:
				transaction = new VersionReductionStarted( buf );
			break;
			case 10:
				transaction = new FileRemoved( buf );
			break;
			case 11:
				transaction = new FileRefresh( buf );
			break;

			default:
				// Any type byte outside 0 to 11 ends up here, which the callers treat as grounds
				// to clear the log.
				throw new UnknownTransactionException( "Unknown txType=" + txType );
		}
		return transaction;
	}

	//--------------------------------------------------------------------------------------------------------------------
	//
	// Helper Classes
	//
	//--------------------------------------------------------------------------------------------------------------------
	public static final class UnknownTransactionException extends Exception
	{
		private static final long serialVersionUID = 1646636239187654220L;

		public UnknownTransactionException( String s )
		{
			super( s );
		}
	}
}
