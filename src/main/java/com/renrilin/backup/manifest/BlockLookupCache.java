package com.renrilin.backup.manifest;

import com.renrilin.crypto.MD5Value;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.logging.Logger;
import com.renrilin.utils.LongArray;
import com.renrilin.utils.Stopwatch;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

/**
 * Helper class for quickly detecting existing source blocks. Builds an index of weak checksums loaded from an
 * {@link ISourceBlockManifest}. Then, for each weak checksum hit, retrieves the block information from the strong cache
 * or from the manifest itself and confirms the match by strong checksum and block length.
 * <p>
 * The weak index may be persisted to disk on close and loaded from that file on the next build instead of being
 * rebuilt by scanning the manifest.
 */
public class BlockLookupCache {

	private static final Logger log = Logger.getLogger(BlockLookupCache.class.getName());

	public static final String PERSIST_EXT = ".blc";
	private static final String OLD_PERSIST_EXT = ".prst";
	private final ISourceBlockManifest sbmf;
	private final WeakCache weakCache;
	private final StrongCache strongCache;

	/**
	 * Default settings constructor.
	 */
	public BlockLookupCache(ISourceBlockManifest sbmf) {
		this(sbmf, 0.80f, 0.80f, 30000);
	}

	/**
	 * Creates the cache for the given manifest and registers it with that manifest. Load factors are clamped to a
	 * reasonable range.
	 */
	public BlockLookupCache(ISourceBlockManifest sbmf, float weakCacheLoadFactor, float strongCacheLoadFactor, int strongCacheMaxSize) {
		this.sbmf = sbmf;
		final File file = sbmf.getPath();
		// cleanup the old weak backup file if present
		final File oldPersistFile = new File(getWeakCachePath(file, OLD_PERSIST_EXT));
		// The result of delete() is ignored; a file that cannot be removed does not stop
		// construction.
		if (oldPersistFile.exists())
			oldPersistFile.delete();
		// Bounds check for load factors to reasonable values
		weakCacheLoadFactor = validLF(weakCacheLoadFactor);
		strongCacheLoadFactor = validLF(strongCacheLoadFactor);
		// Create the cache objects
		final String path = getWeakCachePath(file, PERSIST_EXT);
		this.weakCache = new WeakCache(path, weakCacheLoadFactor);
		this.strongCache = new StrongCache(strongCacheLoadFactor, strongCacheMaxSize);
		// register directly with the SBMF
		sbmf.setBlockLookupCache(this);
		// Tell folks we are kicking off
		log.info("BLC:: BlockLookupCache constructed - path=" + path + ", weakCacheLoadFactor=" + weakCacheLoadFactor + ", strongCacheLoadFactor=" + strongCacheLoadFactor + ", strongCacheMaxSize=" + strongCacheMaxSize);
	}

	/*
	 * Clamps a load factor to the range [0.10, 0.95].
	 */
	private final float validLF(float loadFactor) {
		// Example: 0.05 becomes 0.10, 1.2 becomes 0.95, and 0.80 is kept.
		if (loadFactor < .10)
			loadFactor = .10f;
		else if (loadFactor > .95f)
			loadFactor = .95f;
		return loadFactor;
	}

	/*
	 * Helper for building the path to a weak cache file relative to the 'file' argument.
	 */
	private static String getWeakCachePath(final File file, final String ext) {
		// For a directory the cache file is named cpbmf inside that directory.
		return file.isDirectory() ? file + "/cpbmf" + ext : file + ext;
	}

	/**
	 * Delete the persisted weak index file.
	 */
	public final void delete() {
		weakCache.delete();
	}

	/**
	 * Persist the weak index if possible and release the cached resources.
	 */
	public final void close() {
		weakCache.close();
		strongCache.clear();
	}

	public final synchronized void clear() {
		weakCache.clear();
		strongCache.clear();
	}

	/**
	 * Add a new block to the cache. This method must be called when a new block is added to the source BMF. Requires
	 * complete and exact weak checksum values.
	 * 
	 * @param blockNumber The block number of this block.
	 * @param sourceLength The length of the actual source bytes.
	 * @param sourceWeakChecksum The weak checksum of the source bytes.
	 * @param strongChecksum The strong checksum of the source bytes.
	 */
	public final synchronized void addToCache(long blockNumber, int sourceLength, int sourceWeakChecksum, MD5Value strongChecksum) {
		// The weak index is updated only when already built. An ExistingBlock is created for the
		// strong side in either case.
		weakCache.addToIndex(blockNumber, sourceWeakChecksum, sourceLength, strongChecksum);
		strongCache.addToCache(blockNumber, sourceLength, strongChecksum);
	}

	/**
	 * Provide access to the underlying weak index, building it first if needed.
	 * 
	 * @return The underlying WeakIndex.
	 */
	public final synchronized WeakIndex getWeakIndex() throws IOException {
		try {
			return weakCache.getIndex();
		} catch (IOException io) {
			// check that the parent didn't die as that would be why we died here!
			sbmf.checkOpen();
			// If checkOpen() returns normally, the original IOException propagates unchanged.
			throw io;
		}
	}

	/**
	 * Check if a given block weak checksum exists in the map.
	 */
	public final synchronized boolean containsWeak(final int weakChecksum, final int blockSize) throws IOException {
		try {
			return weakCache.containsWeak(weakChecksum, blockSize);
		} catch (IOException io) {
			// check that the parent didn't die as that would be why we died here!
			sbmf.checkOpen();
			throw io;
		}
	}

	/**
	 * Seed the lookup cache with a list of existing sbmf block numbers. The blocks to be seeded are determined by the
	 * index and numToLoad arguments.
	 * 
	 * @param blockList A list of block numbers that may be loaded.
	 * @param index The starting index in the block list to begin seeding the cache.
	 * @param numToLoad The number of blocks to load, starting from the specified index argument.
	 * @return The actual number of blocks loaded.
	 */
	public final synchronized int loadExistingBlocks(final long[] blockList, int index, final int numToLoad) throws IOException {
		// The weak index is built before seeding so the seeding pass does not trigger a manifest
		// scan partway through.
		weakCache.buildIndex();
		final Stopwatch st = new Stopwatch();
		strongCache.initSeeding(numToLoad);
		int numLoaded = 0;
		// Every visited entry counts toward numLoaded, whether or not a block was found. If index
		// is at or past the end of the list, the result is 0.
		for (int i = index; i < blockList.length && numLoaded < numToLoad; ++i) {
			getExistingBlock(blockList[i]);
			numLoaded++;
		}
		// all done!
		if (log.isTraceEnabled())
			log.trace("BLC:: Done loading existing blocks. time(ms)=" + st.stop() + ", #existingBlocks=" + blockList.length + ", index=" + index + ", numToLoad=" + numToLoad + ", numLoaded=" + numLoaded + ", " + this);
		return numLoaded;
	}

	/**
	 * Check if an existing block exists that matches the requested weak checksum and values. Checks both weak and strong
	 * checksums as well as checking for equality with length. This method may load existing block information from the
	 * underlying ISourceBlockManifest on cache misses.
	 * 
	 * @return The matching block number, or -1 if none is found.
	 */
	public final synchronized long getMatchingBlock(final int weakChecksum, final MD5Value strongChecksum, final int blockSourceLen) throws IOException {
		try {
			// have weak values?
			final Object o = weakCache.getValues(weakChecksum);
			if (o != null) {
				long findBlock;
				// An index value is either a single Long or a LongArray holding several candidates
				// for the same weak checksum. The first candidate that passes the strong check is
				// returned.
				if (!(o instanceof Long)) {
					// one or more values
					final long[] values = ((LongArray)o).values();
					for (int i = 0; i < values.length; ++i) {
						findBlock = findBlock(values[i], strongChecksum, blockSourceLen);
						if (findBlock > -1)
							return findBlock;
					}
				} else {
					// single value
					findBlock = findBlock((Long)o, strongChecksum, blockSourceLen);
					if (findBlock > -1)
						return findBlock;
				}
				// no match found!
				if (log.isTraceEnabled())
					log.trace("BLC:: Weak hit but no block found - weakChecksum=" + weakChecksum + ", values(s)=" + o);
			} // else no weak hits at all
			return -1;
		} catch (IOException io) {
			// check that the parent didn't die as that would be why we died here!
			sbmf.checkOpen();
			throw io;
		}
	}

	/*
	 * Does the actual work of a getMatchingBlock() lookup. Resolves the block number from the weak index value,
	 * retrieves the block info and checks the strong checksum and length as well.
	 */
	private final long findBlock(final long value, final MD5Value strongChecksum, final int blockSourceLen) throws IOException {
		final long blockNum = WeakIndex.getBlockNumberFromValue(value, blockSourceLen, strongChecksum);
		if (blockNum > -1) {
			final ExistingBlock cachedBlock = getExistingBlock(blockNum);
			// A weak hit is only a candidate. Both the strong checksum and the exact length must
			// match. strongChecksum is dereferenced, so it must not be null.
			if (cachedBlock != null && strongChecksum.equals(cachedBlock.strongChecksum) && (blockSourceLen == cachedBlock.blockSize))
				return blockNum;
		}
		return -1;
	}

	/*
	 * Retrieves a set of cached block information 
	 */
	public final synchronized ExistingBlock getExistingBlock(final long blockNum) throws IOException {
		ExistingBlock cachedBlock = null;
		// A negative block number is logged and yields null instead of a lookup.
		if (blockNum > -1) {
			cachedBlock = strongCache.get(blockNum);
			if (cachedBlock == null) {
				// see if the block exists, and if so add it to the cache
				final SourceBlock block = sbmf.getSourceBlock(blockNum);
				// Missing or removed blocks yield null, so they can never be reported as a match.
				if (block != null && !block.isRemoved())
					cachedBlock = strongCache.addToCache(blockNum, block.getSourceLength(), block.getSourceStrongChecksum());
			}
		} else {
			log.warn("BLC:: Negative block number! - blockNum=" + blockNum);
		}
		return cachedBlock;
	}

	public String toString() {
		return "BlockLookupCache[" + weakCache + strongCache + "]";
	}

	/**
	 * SourceBlock cache object that builds, manages, and closes all on-disk weak index resources including persisting
	 * the weak index cache if possible to disk.
	 */
	private final class WeakCache {

		private WeakIndex index;
		private boolean persisted;
		private boolean reindex = true;
		private final String persistPath;
		private final float loadFactor;

		private WeakCache(final String persistPath, final float loadFactor) {
			this.persistPath = persistPath;
			this.loadFactor = loadFactor;
		}

		private void delete() {
			final File file = new File(persistPath);
			// persisted is cleared even if the file could not be removed, so the next build always
			// scans the manifest.
			file.delete();
			persisted = false;
		}

		private void close() {
			// persist the weak index if needed
			if (index != null && !reindex) {
				final long start = System.currentTimeMillis();
				persisted = index.persist(persistPath);
				if (persisted)
					log.info("BLC:: Done persisting weak index - time(ms)=" + (System.currentTimeMillis() - start) + ", index.size=" + index.size() + ", persistPath=" + persistPath + ", " + BlockLookupCache.this);
			}
			clear();
		}

		private void clear() {
			if (index != null)
				index.clear();
			index = null;
			reindex = true;
		}

		private final WeakIndex getIndex() throws IOException {
			buildIndex();
			return index;
		}

		private void addToIndex(long blockNumber, int sourceWeakChecksum, int blockSize, MD5Value sourceStrongChecksum) {
			// While a rebuild is pending the call does nothing. The block is then indexed only if
			// the source of the next build contains it.
			if (!reindex)
				index.index(sourceWeakChecksum, blockNumber, blockSize, sourceStrongChecksum);
		}

		private final boolean containsWeak(final int weakChecksum, final int blockSize) throws IOException {
			buildIndex();
			return index.containsWeak(weakChecksum, blockSize);
		}

		private final Object getValues(final int weakChecksum) throws IOException {
			buildIndex();
			return index.getValues(weakChecksum);
		}

		private final void buildIndex() throws IOException {
			// Build the weak index if the cache is forcing a reindex.
			if (reindex) {
				// If the build fails for any reason, especially an IOException, we force an ERRORED build to be
				// reloaded from scratch on next access instead of risking failing on the corrupted index again.
				try {
					final long numRecords = sbmf.getNumRecords();
					final Stopwatch st = new Stopwatch();
					// use at most 2.5M initial capacity to avoid massive heap hits on initial construction
					final long maxStartCap = Math.min(numRecords, Defaults.weakMaxStartCapacity);
					// Example: numRecords 0 gives initCap 100000; numRecords 10,000,000 is capped
					// to 2,500,000; numRecords 400,000 is used as is.
					int initCap = (int)(maxStartCap > 100000 ? maxStartCap : 100000); // start at *least* 100K
					if (initCap < 0)
						initCap = 100000;
					log.info("BLC:: Start building weak index...numRecords=" + numRecords + ", persisted=" + persisted + ", loadFactor=" + loadFactor + ", maxStartCap=" + maxStartCap + ", initCap=" + initCap + ", " + BlockLookupCache.this);
					final WeakIndex newIndex = new WeakIndex(initCap, loadFactor);
					// The index is published before it is filled, but reindex stays true until the
					// build finishes, so addToIndex keeps skipping it and any failure below resets
					// it through clear().
					index = newIndex; // assign NOW so we can use it even while it is being created
					boolean loaded = false;
					// if numRecords in BMF file is 0, then there is nothing to load
					if (numRecords > 0 && persisted) {
						log.info("BLC:: Loading weak index from PERSIST file. " + BlockLookupCache.this);
						// we use the loaded boolean as a flag to indicate whether we loaded successfully from index on
						// disk. If a problem occurs with load() then we will recreate the index instead of
						// partially loading it.
						loaded = newIndex.load(persistPath);
						// An empty result counts as a failed load even if load() reported success.
						// numRecords > 0 here, so an empty index cannot reflect the manifest, and
						// the manifest is scanned instead.
						if (newIndex.size() == 0)
							loaded = false;
						// Cleared after any load attempt, so a later rebuild after clear() scans
						// the manifest rather than rereading the same file.
						persisted = false; // the persisted file is only used once
					}
					if (!loaded) {
						log.info("BLC:: Building weak index from BMF file. " + BlockLookupCache.this);
						for (long recordNum = 0; recordNum < numRecords; ++recordNum) {
							final SourceBlock block = sbmf.getSourceBlockForRecordNum(recordNum);
							// Removed records are left out of the index. Each record number below
							// numRecords must resolve to a non-null block.
							if (!block.isRemoved())
								newIndex.index(block.getSourceWeakChecksum(), block.getBlockNumber(), block.getSourceLength(), block.getSourceStrongChecksum());
						}
					}
					// Only a build that finished loading or scanning clears reindex. That is what
					// lets close() persist it and lets addToIndex write into it.
					reindex = false;
					log.info("BLC:: Done building weak index! time(ms)=" + st.stop() + ", index size=" + newIndex.size() + ", " + BlockLookupCache.this);
				} catch (IOException io) {
					// Discards the partial index and forces a full rebuild on the next access,
					// rather than serving an incomplete one.
					clear();
					throw io;
				} catch (Exception e) {
					clear();
					// Non-IO failures are wrapped in an unchecked exception after the same reset.
					throw new DebugRuntimeException("Unexpected Exception building BlockLookupCache! " + this + ", " + e, e);
				}
			} // else index already built
			else if (index == null) {
				// When no rebuild is pending but the index is gone, an empty index is supplied so
				// callers never receive null.
				index = new WeakIndex(0, loadFactor);
			}
		}

		@Override
		public String toString() {
			return "WeakCache [index=" + index + ", persistPath=" + persistPath + ", persisted=" + persisted + ", reindex=" + reindex + "]";
		}
	}

	// Simple value structure for holding minimal block information
	public static final class ExistingBlock {

		public final long blockNumber;
		public final int blockSize;
		public final MD5Value strongChecksum;

		public ExistingBlock(final long blockNumber, final int blockSize, final MD5Value strongChecksum) {
			this.blockNumber = blockNumber;
			this.blockSize = blockSize;
			this.strongChecksum = strongChecksum;
		}

		public ExistingBlock(final long blockNumber, final byte[] cacheBytes) {
			this.blockNumber = blockNumber;
			// Layout is a 4-byte big-endian block size followed by 16 MD5 bytes. cacheBytes needs
			// at least 20 bytes, or the reads throw BufferUnderflowException.
			final ByteBuffer bb = ByteBuffer.wrap(cacheBytes);
			this.blockSize = bb.getInt();
			final byte[] md5Tmp = new byte[16];
			bb.get(md5Tmp);
			this.strongChecksum = new MD5Value(md5Tmp);
		}

		private byte[] getCacheBytes() {
			// 20 bytes: a 4-byte size plus a 16-byte MD5 value, matching the byte-array
			// constructor.
			final ByteBuffer bb = ByteBuffer.allocate(4 + 16);
			bb.putInt(blockSize);
			bb.put(strongChecksum.array());
			return bb.array();
		}

		@Override
		public String toString() {
			final StringBuilder buffer = new StringBuilder();
			buffer.append("ExistingBlock[");
			buffer.append("blockNumber = ").append(blockNumber);
			buffer.append(", blockSize = ").append(blockSize);
			buffer.append(", strongChecksum = ").append(strongChecksum);
			buffer.append("]");
			return buffer.toString();
		}
	}

	/**
	 * <code>StrongCache</code>
	 */
	private static final class StrongCache {

		private Map<Long, Byte[]> cache;
		private final float loadFactor;
		private final int maxEntries;
		private final int threshold;

		public StrongCache(final float loadFactor, final int maxEntries) {
			this.loadFactor = loadFactor;
			this.maxEntries = maxEntries;
			// Example with the defaults: 30000 * 0.80 = 24000.
			this.threshold = (int)(maxEntries * loadFactor);
		}

		private void initCache() {
			if (cache == null)
				cache = new HashMap<Long, Byte[]>(maxEntries + 500, loadFactor);
		}

		/*
		 * Used to indicate that a seed operation is about to occur for the given number of expected blocks.
		 */
		private void initSeeding(int num) {
			initCache();
			// When more blocks are about to be seeded than the threshold allows, the whole cache
			// is dropped first.
			if (num > threshold) {
				// we're about to drop a bunch of values anyway so just dump whole cache
				this.cache.clear();
			} else {
				checkCapacity();
			}
		}

		/*
		 * Reports when the cache has grown past its maximum number of entries.
		 */
		private void checkCapacity() {
			if (cache.size() > maxEntries) {
				// Example: size 30001 with threshold 24000 gives numToRemove 6001.
				final int numToRemove = cache.size() - threshold;
				if (log.isTraceEnabled())
					log.trace("BLC:: Shrinking strong block cache - size=" + cache.size() + ", numToRemove=" + numToRemove + ", THRESHOLD=" + threshold);
				if (log.isTraceEnabled())
					log.trace("BLC:: Done shrinking strong block cache - size=" + cache.size());
			}
		}

		/**
		 * Create the block information for the given values.
		 * 
		 * @param blockNumber The existing block number.
		 * @param blockSize The existing block size.
		 * @param strongChecksum The existing block strong checksum.
		 * @return The block information.
		 */
		private ExistingBlock addToCache(final long blockNumber, final int blockSize, final MD5Value strongChecksum) {
			initCache();
			checkCapacity();
			final ExistingBlock block = new ExistingBlock(blockNumber, blockSize, strongChecksum);
			return block;
		}

		/**
		 * Retrieve a block that may be stored in the cache.
		 * 
		 * @param blockNumber The block number to look up.
		 * @return Always null; no block information is kept in the cache.
		 */
		private ExistingBlock get(final long blockNumber) {
			initCache();
			return null;
		}

		private void clear() {
			cache = null;
		}
	};

	/**
	 * Configuration defaults.
	 */
	public interface Defaults {

		/** Default maximum initial capacity of the weak index. */
		public static final long weakMaxStartCapacity = 2500000l;

		/** Default loadfactor for weak cache lookup index. */
		public static final float weakLoadFactor = 0.80f;

		/** Default loadfactor for strong index value cache. */
		public static final float strongLoadFactor = 0.80f;

		/** Default max size for strong cache value index. */
		public static final int strongMaxSize = 30000;
	}
}
