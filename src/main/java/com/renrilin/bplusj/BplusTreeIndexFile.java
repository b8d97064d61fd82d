/*
 * Wraps a B+ tree that maps fixed-length byte-array keys to long positions, all stored in one file
 * at the given path. A caller constructs it and calls open, which builds or reloads the tree
 * through init. The caller then sets, reads, removes and walks keys, and calls close, which
 * commits unless in read-only mode and then shuts the tree down. Every tree call goes through
 * getIndex, which fails when closed, and every failure goes to handleException. That method either
 * swallows the failure, wraps it, or deletes and recreates the file and then throws
 * BplusTreeCleared.
 */
package com.renrilin.bplusj;

import com.renrilin.exception.DebugException;
import com.renrilin.io.DataFileClosedException;
import com.renrilin.io.DataFileIOException;
import com.renrilin.io.FileUtility;
import com.renrilin.io.IOIterator;
import com.renrilin.logging.Logger;
import com.renrilin.utils.ByteArray;
import com.renrilin.utils.LangUtils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.NoSuchElementException;

import net.sourceforge.BplusJ.BplusJ.BplusTreeBadKeyValue;
import net.sourceforge.BplusJ.BplusJ.BplusTreeException;
import net.sourceforge.BplusJ.BplusJ.BplusTreeKeyMissing;
import net.sourceforge.BplusJ.BplusJ.BplusTreeLong;
import net.sourceforge.BplusJ.BplusJ.BufferFileException;

public final class BplusTreeIndexFile {
	private static final Logger log = Logger.getLogger( BplusTreeIndexFile.class.getName() );
	/**
	 * Node size passed to initializeInStream, used only when a new tree is created.
	 */
	private static final int NODE_SIZE = 32;
	/**
	 * Cache limit set on the tree after each init, whether the tree is new or reloaded.
	 */
	private static final int NUM_NODES_IN_FIFO_CACHE = 1000;
	private static boolean isReadOnly = false;

	/**
	 * Set while handleException runs, so a nested call only logs and returns instead of resetting
	 * the file a second time.
	 */
	private boolean handlingException;
	private BplusTreeLong index;
	/**
	 * Checked by open after init; when set, the tree is recovered with error correction and the
	 * flag is cleared.
	 */
	private boolean recover;
	private String indexPath;
	private int keyLength;

	/**
	 * Static, so it affects every instance: files opened afterwards use mode "r", and close no
	 * longer commits. Trees that are already open keep the mode they were opened with.
	 */
	public static void setReadOnlyMode() {
		log.info( "DataFile.setReadOnlyMode" );
		isReadOnly = true;
	}

	private static boolean isReadOnly() {
		return isReadOnly;
	}

	/**
	 * 
	 * @param path
	 *            The path in the file system for this bplus tree.
	 */
	public BplusTreeIndexFile( String path, int keyLength ) {
		this.indexPath = path;
		this.keyLength = keyLength;
	}

	/**
	 * 
	 * @return The path in the file system for this bplus tree.
	 */
	public String getPath() {
		return indexPath;
	}

	/**
	 * Any failure, including one from init, goes to handleException, so a damaged file can be
	 * recreated there and open then ends with BplusTreeCleared.
	 */
	public void open() throws IOException {
		try {
			init();
			if( recover ) {
				recover( true );
				recover = false;
			}
		} catch( Throwable e ) {
			handleException( "Exception opening", e );
		}
	}

	protected void init() throws Exception {
		// Calling init on an open index only logs, so open may be called more than once.
		if( !isOpen() ) {
			if( log.isTraceEnabled() ) {
				log.trace( "BplusTreeIndexFile: init() " + this );
			}

			{
				File file = new File( indexPath );
				RandomAccessFile raf = new RandomAccessFile( file, isReadOnly ? "r" : "rw" );
				boolean setupDone = false;
				try {
					// A file no longer than the header prefix is treated as new and initialised
					// with keyLength and NODE_SIZE. This covers a file just created by "rw" and
					// one emptied by writeEmpty (length 0). A longer file is loaded as an existing
					// tree.
					if( file.exists() && ( file.length() > BplusTreeLong.HEADERPREFIX.length ) ) {
						index = BplusTreeLong.setupFromExistingStream( raf );
					} else {
						index = BplusTreeLong.initializeInStream( raf, keyLength, NODE_SIZE );
					}
					// The stream is closed here only if setup threw; on success it stays open for
					// the tree.
					setupDone = true;
				} finally {
					if( !setupDone ) {
						raf.close();
					}
				}

				index.setFootPrintLimit( NUM_NODES_IN_FIFO_CACHE );
			}
		} else {
			if( log.isTraceEnabled() ) {
				log.trace( "BplusTreeIndexFile already open. " + this );
			}
		}
	}

	public boolean isOpen() {
		return ( index != null ) ? index.isOpen() : false;
	}

	public void close() {
		BplusTreeLong indexRef = index; // keep a reference in case StackOverflowError happens
		if( indexRef != null ) {
			// Clearing the field first makes isOpen false and getIndex throw from now on, and
			// makes a nested close do nothing.
			index = null;
			if( indexRef.isOpen() ) {
				if( log.isTraceEnabled() ) {
					log.trace( "BplusTreeIndexFile: close() " + this );
				}
				// Read-only trees are shut down without a commit. Commit and shutdown failures are
				// each logged and swallowed, so shutdown still runs after a failed commit and
				// close never throws.
				if( !isReadOnly() ) {
					try {
						indexRef.commit();
					} catch( StackOverflowError e ) {
						log.warn( "StackOverflowError calling Commit() while closing! " + this + ", " + e );
					} catch( Throwable e ) {
						DebugException d = new DebugException( "Exception calling Commit() while closing " + this + ", "
								+ e, e );
						log.warn( d.getMessage(), d );
					}
				}

				try {
					indexRef.shutdown();
				} catch( Throwable e ) {
					DebugException d = new DebugException( "Exception calling Shutdown() while closing " + this + ", "
							+ e, e );
					log.warn( d.getMessage(), d );
				}
			}
		}
	}

	/**
	 * Every tree operation goes through here. Callers catch the DataFileClosedException and pass
	 * it to handleException, which wraps it in DataFileIOException while the file exists.
	 */
	private BplusTreeLong getIndex() throws DataFileClosedException {
		if( index == null ) {
			throw new DataFileClosedException( "BplusTreeIndexFile is closed! " + this );
		}
		return index;
	}

	/**
	 * Size of the file on disk, or 0 when it does not exist; it works whether or not the tree is
	 * open.
	 */
	public long length() {
		return new File( indexPath ).length();
	}

	public void clear() throws IOException {
		try {
			reset();
		} catch( Throwable e ) {
			handleException( "Exception clearing", e );
		}
	}

	/**
	 * delete the file, create a new empty one Close the bplus tree
	 */
	private void reset() throws Exception {
		// After delete the file is gone or has length 0, so init builds a new empty tree with the
		// same key length.
		delete();
		init();
	}

	public boolean delete() {
		File idx = new File( indexPath );
		// Closing first commits and releases the file before it is removed.
		close();
		boolean ok;
		try {
			ok = idx.exists() ? idx.delete() : true;
		} catch( Throwable e ) {
			log.warn( "Exception deleting files! " + this + ", " + e, e );
			ok = false;
		}

		// If removal fails, the file is truncated to zero bytes so the next init still starts an
		// empty tree; the method still returns false.
		if( !ok ) {
			log.warn( "Failed to delete files.  Writing empty content." );
			if( idx.exists() ) {
				writeEmpty( indexPath );
			}
		}
		return ok;
	}

	private void writeEmpty( String path ) {
		try {
			FileUtility.writeBytes( path, new byte[0] );
		} catch( Throwable e ) {
			log.warn( "Exception writing empty content - path=" + path + ", " + e, e );
		}
	}

	/**
	 * If an entry with the specified key exists, it is removed.
	 * 
	 * @param key
	 *            - The key.
	 */
	public void removeKey( ByteArray key ) throws IOException {
		removeKey( key, true );
	}

	/**
	 * With commit false the removal stays pending until a later commit, or until close commits it.
	 */
	public void removeKey( ByteArray key, boolean commit ) throws IOException {
		try {
			getIndex().removeKey( key );
			if( commit ) {
				getIndex().commit();
			}
		} catch( Throwable e ) {
			handleException( "Exception removing key", e );
		}
	}

	public ByteArray firstKey() throws IOException {
		ByteArray first = null;
		try {
			// A null result ends the key loops in this class; null is also returned when
			// handleException swallows a failure.
			first = getIndex().firstKey();
		} catch( Throwable e ) {
			handleException( "Exception getting first", e );
		}
		return first;
	}

	public ByteArray nextKey( ByteArray afterThisKey ) throws IOException {
		ByteArray next = null;
		try {
			next = getIndex().nextKey( afterThisKey );
		} catch( Throwable e ) {
			handleException( "Exception getting next", e );
		}
		return next;
	}

	public boolean containsKey( ByteArray key ) throws IOException {
		boolean found = false;
		try {
			found = getIndex().containsKey( key );
		} catch( Throwable e ) {
			handleException( "Exception in containsKey", e );
		}
		return found;
	}

	public void recover( boolean correctErrors ) throws IOException {
		try {
			getIndex().recover( correctErrors );
		} catch( Throwable e ) {
			handleException( "Exception recovering", e );
		}
	}

	public IOIterator<ByteArray> keyIterator() {
		return new KeyIterator();
	}

	public IOIterator<Long> valueIterator() {
		return new ValueIterator( new KeyIterator() );
	}

	/**
	 * Returns the number of keys in this map.
	 * 
	 * @return the number of keys in this map.
	 * @throws IOException
	 */
	public int getNumberOfKeys() throws IOException {
		int numKeys = 0;
		// Walks every key with one nextKey call each, so the cost grows with the number of keys.
		for( ByteArray key = firstKey(); key != null; key = nextKey( key ) ) {
			numKeys++;
		}
		return numKeys;
	}

	/**
	 * Returns a collection view of the keys in this map.
	 * 
	 * @return a collection view of the keys in this map.
	 * @throws IOException
	 */
	public Collection<ByteArray> getKeys() throws IOException {
		List<ByteArray> keys = new ArrayList<ByteArray>();
		for( ByteArray key = firstKey(); key != null; key = nextKey( key ) ) {
			keys.add( key );
		}
		return keys;
	}

	/**
	 * Returns a collection view of the values contained in this map.
	 * 
	 * @return a collection view of the values contained in this map.
	 * @throws IOException
	 */
	public Collection<Object> getValues() throws IOException {
		List<Object> values = new ArrayList<Object>();
		for( ByteArray key = firstKey(); key != null; key = nextKey( key ) ) {
			// A key missing at lookup time yields -1 here rather than an exception.
			Long value = getPosition( key );
			values.add( value );
		}
		return values;
	}

	protected void handleException( String msg, Throwable e ) throws IOException {
		// A re-entrant call, detected by the flag, only logs a warning and returns.
		if( !handlingException ) {
			try {
				handlingException = true;

				String s = msg + " " + this + ", " + e;

				// FIXME? if we recreate the btree "fix" the data, how handle exception logic up the chain know what to
				// do?

				boolean reset = false;

				// The checks run in order and the first match decides. A missing key is ignored
				// silently and a bad key value is only logged. Buffer file errors, other tree
				// errors and stack overflows lead to a reset.
				if( e instanceof BplusTreeKeyMissing ) {
					// don't log -- warn?
					return;
				} else if( e instanceof BplusTreeBadKeyValue ) {
					// super bad news
					log.warn( s, e );
					return;
				} else if( e instanceof BufferFileException ) {
					reset = true;
				} else if( e instanceof BplusTreeException ) {
					reset = true;
				} else if( e instanceof StackOverflowError ) {
					reset = true;
				}

				// Reset deletes and rebuilds the file, so all mappings are lost. BplusTreeCleared
				// is thrown even if the reset itself failed.
				if( reset ) // must create new Map if exception was thrown
				{
					log.warn( "RESETTING BPlus file! " + s );
					try {
						reset();
					} catch( Exception e1 ) {
						log.warn( "Exception resetting BPlus file! " + this + ", " + e1, e1 );
					}
					throw new BplusTreeCleared( "" + getPath(), e );
				}
				// catch-all:
				if( new File( indexPath ).exists() ) {
					throw new DataFileIOException( s, e );
				}
			} finally {
				// Cleared in finally so the guard is released after every return or throw.
				handlingException = false;
			}
		} else {
			// log: already handling exception in BPlusTree
			log.warn( "Already handling exception in BPlusTree!" );
		}
	}

	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append( LangUtils.getClassShortName( getClass() ) ).append( "@" ).append( hashCode() ).append( "[ " );
		buffer.append( "path = " ).append( indexPath );
		buffer.append( ", keyLength = " ).append( keyLength );
		buffer.append( "]" );
		return buffer.toString();
	}

	/**
	 * Acts only when the other file exists: this index is closed and deleted, and then the other
	 * file is copied over it. This index stays closed, so open must be called before it is used.
	 */
	public void copyFromAnother( BplusTreeIndexFile another ) throws IOException {
		File otherIndex = new File( another.getPath() );
		if( otherIndex.exists() ) {
			delete();
			File index = new File( getPath() );
			FileUtility.copyFile( otherIndex, index );
		}
	}

	public long getPosition( ByteArray key ) throws IOException {
		// -1 marks a missing key, because BplusTreeKeyMissing is caught here before it reaches
		// handleException.
		long pos = -1;
		try {
			pos = getIndex().get( key );
		} catch( BplusTreeKeyMissing k ) {
			// do nothing
		} catch( Throwable e ) {
			handleException( "Exception getting", e );
		}
		return pos;
	}

	/**
	 * Sets up the mapping in the index. This will cause a commit of the index, note commit may result in more than just
	 * this mapping being committed.
	 * 
	 * @param position
	 *            location in the data file.
	 * @throws IOException
	 */
	public void set( ByteArray key, long position ) throws IOException {
		set( key, position, true );
	}

	public void set( ByteArray key, long position, boolean commit ) throws IOException {
		try {
			getIndex().set( key, position );
			if( commit ) {
				getIndex().commit();
			}
		} catch( Throwable e ) {
			handleException( "Exception setting", e );
		}
	}

	public void commit() throws IOException {
		try {
			// On a closed index commit does nothing, unlike the other operations, which fail
			// through getIndex.
			if( isOpen() ) {
				getIndex().commit();
			}
		} catch( Throwable e ) {
			handleException( "Exception committing", e );
		}
	}

	public void abort() throws IOException {
		try {
			getIndex().abort();
		} catch( Throwable e ) {
			handleException( "Exception aborting", e );
		}
	}

	/**
	 * Cursor over the keys: hasNext does the advancing, using firstKey on the first call and
	 * nextKey after that. next returns the key reached without moving, so call hasNext once before
	 * each next.
	 */
	public class KeyIterator implements com.renrilin.io.IOIterator<ByteArray> {
		private boolean hasFirst;
		private ByteArray key;

		public boolean hasNext() throws IOException {
			if( ( key == null ) && !hasFirst ) {
				key = firstKey();
				hasFirst = true;
			} else {
				key = nextKey( key );
			}
			return ( key != null );
		}

		public ByteArray next() throws IOException {
			if( key == null ) {
				throw new NoSuchElementException( "next(): No key " + this );
			}
			return key;
		}

		public void remove() throws IOException {
			if( key == null ) {
				throw new IllegalStateException( "remove(): No key " + this );
			}
			// Removes and commits the current key; the next hasNext call asks for the key after
			// it.
			removeKey( key );
		}
	}

	/**
	 * Adapts a KeyIterator to give each key's position, or -1 for a key removed in between.
	 */
	public class ValueIterator implements com.renrilin.io.IOIterator<Long> {
		private final KeyIterator keyIterator;

		public ValueIterator( KeyIterator keyIterator ) {
			this.keyIterator = keyIterator;
		}

		public boolean hasNext() throws IOException {
			return keyIterator.hasNext();
		}

		public Long next() throws IOException {
			ByteArray key = keyIterator.next();
			return getPosition( key );
		}

		public void remove() throws IOException {
			keyIterator.remove();
		}
	}
}
