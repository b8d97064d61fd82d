package com.renrilin.backup.save.delta;

import com.renrilin.backup.manifest.BlockLookupCache;
import com.renrilin.backup.manifest.SourceBlock;
import com.renrilin.backup.manifest.WeakIndex;
import com.renrilin.backup.save.Duration;
import com.renrilin.crypto.CryptoException;
import com.renrilin.crypto.MD5Value;
import com.renrilin.crypto.RollingChecksum;
import com.renrilin.logging.Logger;
import com.renrilin.utils.ByteArray;
import com.twmacinta.util.MD5;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * An OutputStream for performing a delta backup.
 * 
 * As data is written to this stream it is broken into one or more blocks and written to an
 * IDeltaBlockStreamHandler.
 * 
 * The goal is for the blocks to MATCH blocks that already exist on the target. This allows the incoming file to be
 * constructed from pieces of an existing file reducing the amount of traffic (delta).
 * 
 * To accomplish this end, we use a weak checksum and strong checksum. The weak checksum is used for quick lookups into
 * an existing block map. Weak checksums are not reliable so a strong checksum (MD5) is used to verify a weak match.
 * The file checksum is calculated on the fly as data is written.
 * 
 * This OutputStream leverages rolling checksums in attempt to isolate deltas. If the checksums match, we verify with a
 * strong checksum (MD5) as it is possible for two different positions in the file to produce the same weak checksum.
 */
final public class DeltaBlockOutputStream extends OutputStream {

	private static final Logger log = Logger.getLogger(DeltaBlockOutputStream.class.getName());

	/**
	 * Sentinel for previousDefaultBlockWeakChecksum meaning no default-size weak checksum has been
	 * captured since the last reset.
	 */
	private static final int PREVIOUS_WEAK_NOT_SET = -1;

	private final BlockLookupCache blockLookupCache;
	private final WeakIndex weakIndex;

	private final IDeltaBlockStreamHandler blockHandler;
	private final IDeltaBlocksContext context;
	private final Duration deltaDuration;

	private final ExistingBlocks existingBlocks;

	private final boolean rollingEnabled; // used to enable/disable rolling checksums

	private final byte[] buffer;
	private final boolean newFile;

	private final MD5 blockMd5 = new MD5();
	private final MD5 fileMd5 = new MD5();
	private final MD5 sourceBlocksMd5 = new MD5();
	private final List<Long> blockNumbers = new ArrayList<Long>();
	private final DeltaBlockStats stats = new DeltaBlockStats();

	private final int defaultBlockSize;
	private final boolean singleRolling;
	private final RollingEntry rollingEntry;

	/**
	 * Built in blockSizes iteration order, so index 0 holds the default size; finish() relies on
	 * this when it skips index 0.
	 */
	private final RollingEntry[] rollingEntries;
	/**
	 * The existing block expected at the current position. It is checked by MD5 alone before any
	 * rolling, and becomes null once that check fails.
	 */
	private BlockLookupCache.ExistingBlock onTrackBlock;

	private final byte[] singleByte = new byte[1]; // reused so that we don't allocate on every single-byte write

	public int compactCount;
	public int notEnoughDataCount;
	private long startTime;
	/**
	 * Buffer indices with start <= position <= end. Bytes start..position-1 are not yet assigned
	 * to a block, and end is one past the last buffered byte.
	 */
	private int start;
	private int end;
	private int position;
	private boolean initialized;
	private boolean closed;

	private int previousDefaultBlockWeakChecksum = PREVIOUS_WEAK_NOT_SET;
	private final boolean finer = log.isTraceEnabled();
	private String debugMsg; // Used for debugging/Diags information, can be null.

	public DeltaBlockOutputStream(BlockLookupCache blockLookupCache, BlockSizes blockSizes,
			IDeltaBlockStreamHandler blockHandler, IDeltaBlocksContext context, ExistingBlocks existingBlocks,
			boolean rollingEnabled, byte[] internalBuffer) throws IOException {

		this.blockLookupCache = blockLookupCache;
		this.weakIndex = this.blockLookupCache.getWeakIndex();
		this.blockHandler = blockHandler;
		this.context = context;
		this.deltaDuration = context.getDeltaDuration();
		this.existingBlocks = existingBlocks;
		this.rollingEnabled = rollingEnabled;

		if (internalBuffer != null) {
			this.buffer = internalBuffer;
		} else {
			this.buffer = new byte[2 * 1024 * 1024]; // 2 MB
		}

		newFile = !existingBlocks.hasExistingBlocks();
		defaultBlockSize = blockSizes.first().intValue();

		// fillBuffer only compacts when start >= len, so the buffer must hold several default
		// blocks. For example, a 64 KB default size needs at least 192 KB; the 2 MB default holds
		// 32.
		if (this.buffer.length < defaultBlockSize * 3) {
			throw new DeltaBlockOutputStreamException("Internal buffer is TOO small for defaultBlockSize="
					+ this.defaultBlockSize + ", " + this);
		}

		if (rollingEnabled) {
			if (blockSizes.size() == 1) {
				singleRolling = true;
				int blockSize = blockSizes.first();
				RollingChecksum checksum = new RollingChecksum();
				rollingEntry = new RollingEntry(this.buffer, blockSize, checksum, blockSize == defaultBlockSize);
				rollingEntries = null;
			} else {
				singleRolling = false;
				rollingEntry = null;
				rollingEntries = new RollingEntry[blockSizes.size()];
				int i = 0;
				for (int blockSize : blockSizes) {
					RollingChecksum checksum = new RollingChecksum();
					rollingEntries[i] = new RollingEntry(this.buffer, blockSize, checksum, blockSize == defaultBlockSize);
					i++;
				}
			}
		} else {
			singleRolling = false;
			rollingEntry = null;
			rollingEntries = null;
		}

		// Must run after the field setup above, because write() compares this block before it
		// starts rolling.
		onTrackBlock = existingBlocks.getNextBlock();
		context.check(); // make sure the context is still valid
	}

	/**
	 * Marks this stream as closed; any data written afterwards is ignored.
	 */
	@Override
	public final void close() {
		try {
			super.close();
		} catch (IOException e) {
			// ignore it - can't do any cleanup at this point
		}
		closed = true;
	}

	// Times *most* of the deltaDuration calls.
	private final void trackTime() {
		deltaDuration.addTime(System.currentTimeMillis() - startTime);
	}

	// Times *most* of the deltaDuration calls and adds in the byte count.
	private final void trackTimeAndBytes(long bytes) {
		deltaDuration.addTimeAndBytes(System.currentTimeMillis() - startTime, bytes);
	}

	@Override
	public final void write(final int data) throws IOException {
		singleByte[0] = (byte) (data & 0x000000FF); // remove padding added by auto-cast to int
		write(singleByte, 0, 1); // piggy-back off the byte array method
	}

	@Override
	public final void write(final byte[] buf, final int offset, final int len) throws IOException {
		// Data written after close is dropped, but the context is still checked so an invalid
		// context can still throw.
		if (closed) {
			if (this.finer) {
				log.trace("Delta block stream is closed!  Ignoring data. " + this);
			}
			context.check();
			return;
		}

		// local vars are faster
		final boolean finer = this.finer;
		final int defaultBlockSize = this.defaultBlockSize;
		final boolean singleRolling = this.singleRolling;
		final RollingEntry rollingEntry = this.rollingEntry;
		final RollingEntry[] rollingEntries = this.rollingEntries;
		final boolean rollingEnabled = this.rollingEnabled;

		BlockLookupCache.ExistingBlock match;
		startTime = System.currentTimeMillis();

		// Update the MD5 incrementally so that we avoid the need to do it later and release the byte[].
		fileMd5.update(buf, offset, len);

		fillBuffer(buf, offset, len);

		// Last position from which a full default-size block can still be read.
		final int lastRollPos = end - defaultBlockSize;

		if (lastRollPos < 0) {
			if (finer) {
				notEnoughDataCount++;
			}
			trackTime();
			return;
		}

		match = null;
		boolean roll = rollingEnabled;

		try {
			while (!closed && position < end) {
				if (onTrackBlock != null) {
					// if there isn't enough data to hash a block, return (and maybe compact - primarily done in fillBuffer()).
					if (end - position < onTrackBlock.blockSize) {
						if (finer) {
							notEnoughDataCount++;
						}
						trackTime();
						return;
					}
					MD5Value strongChecksum = getStrongChecksum(position, onTrackBlock.blockSize);
					if (ByteArray.equals(onTrackBlock.strongChecksum.array(), strongChecksum.array())) {
						// It worked.. address the block
						roll = false;
						match = onTrackBlock;
						onTrackBlock = existingBlocks.getNextBlock();
						stats.incrementOnTrackCount();
					} else {
						// Tried to hit, but it did not match, fallback to walking
						onTrackBlock = null;
						roll = rollingEnabled;
						stats.incrementOffTrackCount();
					}
				}
				if (roll) {
					// initialized is cleared after every match, so all checksums restart at the
					// new position instead of rolling across the matched block.
					if (!initialized) {
						// if there isn't enough data to hash a block, return (and maybe compact - primarily done in fillBuffer()).
						if (end - position < defaultBlockSize) {
							if (finer) {
								notEnoughDataCount++;
							}
							trackTime();
							return;
						}
						// If this is the first time, init all the checksum instances, this ensures that even blocks that have smaller block sizes are ready immediately
						if (singleRolling) {
							rollingEntry.initRolling(position);
						} else {
							for (int i = 0; i < rollingEntries.length; i++) {
								rollingEntries[i].initRolling(position);
							}
						}
						initialized = true;
						// Cleared so that the first default-size weak checksum at this new window
						// start is the one captured.
						previousDefaultBlockWeakChecksum = PREVIOUS_WEAK_NOT_SET;

					} else {
						// not enough data left to roll any further
						if (position > lastRollPos) {
							if (finer) {
								notEnoughDataCount++;
							}
							trackTime();
							return;
						}
						if (singleRolling) {
							rollingEntry.roll();
						} else {
							for (int i = 0; i < rollingEntries.length; i++) {
								rollingEntries[i].roll();
							}
						}
					}

					// The first entry in blockSizes order that matches wins; the other sizes are
					// not checked at this position.
					if (!singleRolling) {
						// look up block in the cache by weak checksum
						for (int i = 0; i < rollingEntries.length; i++) {
							match = getMatchingBlock(rollingEntries[i]);
							if (match != null) {
								break;
							}
						}
					} else {
						match = getMatchingBlock(rollingEntry);
					}

				}
				if (match != null) {
					// The gap is bytes skipped while rolling. It is always less than one default
					// block, because a full default block is flushed below before rolling reaches
					// one.
					int gapSize = position - start;
					if (gapSize > 0) {
						assert gapSize < defaultBlockSize; // we supposedly would have added this otherwise
						// The gap is added before the match so blockNumbers and sourceBlocksMd5
						// stay in file order.
						addBlock(start, gapSize);
					}
					addExistingBlock(match.blockNumber, match.blockSize, match.strongChecksum);

					if (!newFile) {
						if (onTrackBlock == null) {
							// if it was on track match prior to this, we didn't get 'the next match'
							onTrackBlock = existingBlocks.getNextBlock(match.blockNumber);
						}
					}
					// Matched blocks can be any of the block sizes, so advance by the matched size
					// only.
					position += match.blockSize; // DO NOT INCLUDE DEFAULT IN THIS MATH!
					start = position;
					initialized = false;
					match = null;
				} else {

					if (rollingEnabled) {
						position++; // rolling will continue on one-by-one
					} else {
						// Without rolling, the stream steps one whole block at a time. It stops
						// when the next step would pass lastRollPos and leaves the rest for a
						// later write or finish().
						position = start + defaultBlockSize;
						if (position > lastRollPos) {
							if (finer) {
								notEnoughDataCount++;
							}
							trackTime();
							return;
						}
					}

					// A full default-size block has passed without a match; add it as a new block,
					// reusing its weak checksum if one was already calculated while rolling.
					if (position - start == defaultBlockSize) {
						if (previousDefaultBlockWeakChecksum != PREVIOUS_WEAK_NOT_SET) {
							addBlock(start, defaultBlockSize, previousDefaultBlockWeakChecksum);
							previousDefaultBlockWeakChecksum = PREVIOUS_WEAK_NOT_SET;
						} else {
							addBlock(start, defaultBlockSize);
						}
						start = position;
					}
				}
			}

		} catch (ArrayIndexOutOfBoundsException e) {
			String msg =
					"WRITE: ArrayIndexOutOfBoundsException: " + "lastRollPos=" + lastRollPos + ", roll=" + roll + ", match="
							+ match + ", " + this;
			throw new DeltaBlockOutputStreamException(msg, e);
		} catch (CryptoException e) {
			IOException ioe = new IOException();
			ioe.initCause(e);
			throw ioe;
		} catch (IOException e) {
			throw e;
		} catch (Throwable e) {
			String msg =
					"WRITE: Throwable: " + "lastRollPos=" + lastRollPos + ", roll=" + roll + ", match=" + match + ", " + this;
			throw new DeltaBlockOutputStreamException(msg, e);
		}
	}

	/**
	 * Appends src to the internal buffer. When there is not enough room at the end, the unprocessed data (from start to
	 * end) is first moved to the front of the buffer and all positions are shifted accordingly.
	 * 
	 * @param src
	 * @param offset
	 * @param len
	 */
	private final void fillBuffer(byte[] src, final int offset, final int len) {
		try {
			if (buffer.length - end < len) {
				// Move data from start..end to 0..end-start
				if (start < len) { // compacting would not free enough room for the latest chunk of data
					throw new RuntimeException("DeltaBlockOutputStream: Internal buffer too small.  Grow? " + "intBuf.len="
							+ buffer.length + ", " + "offset=" + offset + ", " + "len=" + len + ", " + this);
				}
				System.arraycopy(buffer, start, buffer /* dest */, 0 /* destOffset */, end - start /* len */);

				// Every index shifts by start, including each rollPos, so rolling continues
				// without reinitializing the checksums.
				position -= start; // compact
				end -= start;

				if (rollingEnabled) {
					if (singleRolling) {
						rollingEntry.rollPos -= start;
					} else {
						for (int i = 0; i < rollingEntries.length; i++) {
							rollingEntries[i].rollPos -= start;
						}
					}
				}

				start = 0;

				compactCount++;
			}
			System.arraycopy(src, offset, buffer, end, len);
			end += len;

		} catch (ArrayIndexOutOfBoundsException e) {
			String msg =
					"FILL BUFFER: ArrayIndexOutOfBoundsException: " + "intBuf.len=" + buffer.length + ", " + "offset="
							+ offset + ", " + "len=" + len + ", " + this;
			throw new DeltaBlockOutputStreamException(msg, e);
		}
	}

	/**
	 * Must be called after the entire backup was written otherwise the checksums will not be accurate.
	 * 
	 * The remaining data is added as default-size blocks; any leftover bytes are first matched against the larger block
	 * sizes and otherwise added as a final smaller block.
	 * 
	 * @return #DeltaBlockResult The block numbers, checksums and statistics of the current job.
	 * @throws IOException
	 * @throws CryptoException
	 */
	public final DeltaBlockResult finish() throws IOException, CryptoException {
		// Bytes start..end were never assigned a block. finish() does not advance start, so it
		// should run once.
		long remaining = end - start;

		try {
			if (remaining > 0) {
				int offset = start;

				// Example: remaining = 150 with a default size of 64 gives 2 full blocks and 22
				// extra bytes.
				long numBlocks = remaining / defaultBlockSize;
				int extraBytes = (int) (remaining % defaultBlockSize); // safe to cast

				int i;
				for (i = 0; i < numBlocks; i++) {
					addBlock(offset, defaultBlockSize);
					offset += defaultBlockSize;
				}

				// Try to match the extra bytes against an existing block of one of the larger block sizes.
				if (extraBytes > 0) {
					if (rollingEnabled && !singleRolling) {
						if (rollingEntries != null && rollingEntries.length > 1) { // more than one block size
							// Only one existing block is tried for the tail: the first entry whose
							// size fits and matches. Whatever is left over becomes a new block.
							for (i = 1; i < rollingEntries.length; i++) { // skip 0, the default block size
								RollingEntry re = rollingEntries[i];
								if (extraBytes >= re.blockSize) {
									// only if there is at least enough for 1 block of that size
									re.initRolling(offset);
									position = offset;

									BlockLookupCache.ExistingBlock match = getMatchingBlock(rollingEntries[i]);
									if (match != null) {
										addExistingBlock(match.blockNumber, match.blockSize, match.strongChecksum);
										offset += match.blockSize;
										extraBytes -= match.blockSize;

										assert offset <= end;
										assert extraBytes >= 0;
										break;
									}
								}
							}
						}
					}
					if (extraBytes > 0) {
						addBlock(offset, extraBytes);
					}
				}
			}
			// sourceBlocksMd5 is an MD5 over each block's strong checksum, in the same order as
			// blockNumbers.
			return new DeltaBlockResult(blockNumbers, new MD5Value(fileMd5.getValue()), new MD5Value(
					sourceBlocksMd5.getValue()), stats);
		} catch (ArrayIndexOutOfBoundsException e) {
			String msg = "WRITE: ArrayIndexOutOfBoundsException: " + "remaining=" + remaining + ", " + this;
			throw new DeltaBlockOutputStreamException(msg, e);
		}
	}

	/**
	 * Returns the existing block matching the current checksum of the entry, or null if not found.
	 * 
	 * @param entry
	 * @return
	 */
	private final BlockLookupCache.ExistingBlock getMatchingBlock(final RollingEntry entry) throws IOException {
		BlockLookupCache.ExistingBlock block = null;
		final int weakChecksum = entry.checksum.getValue();
		try {
			// Remember the first weak checksum of a default-size block so that it can be reused when the block is added.
			if (entry.isDefaultBlockSize && previousDefaultBlockWeakChecksum == PREVIOUS_WEAK_NOT_SET) {
				previousDefaultBlockWeakChecksum = weakChecksum;
			}
			if (weakIndex.containsWeak(weakChecksum, entry.blockSize)) {
				stats.incrementWeakCacheHit();

				// A weak value that just missed is not looked up again. Example: a run of
				// identical bytes yields the same weak checksum each step, and this avoids an MD5
				// per byte.
				if (weakChecksum == entry.lastRollingWeakChecksum) {
					if (finer) {
						log.trace("Skipping block lookup due to repeated weak checksum - " + "weakChecksum=" + weakChecksum
								+ ", " + "position=" + position + ", " + "start=" + start + ", " + "entry=" + entry + ", " + this);
					}
				} else {
					MD5Value strongChecksum = getStrongChecksum(position, entry.blockSize);

					// The weak checksum is known, but only the full lookup confirms the block.
					long blockNumber = blockLookupCache.getMatchingBlock(weakChecksum, strongChecksum, entry.blockSize);
					if (blockNumber > -1) {
						block = new BlockLookupCache.ExistingBlock(blockNumber, entry.blockSize, strongChecksum);
						// Reset so that the next occurrence of the same weak value is looked up
						// rather than skipped.
						entry.lastRollingWeakChecksum = Integer.MIN_VALUE; // make sure we don't lock ourselves up
					} else {
						if (rollingEnabled) {
							entry.lastRollingWeakChecksum = weakChecksum;
						}
						stats.incrementWeakCacheMiss();
					}
				}

			}

		} catch (ArrayIndexOutOfBoundsException e) {
			debugMsg = "GET MATCHING BLOCK: ArrayIndexOutOfBoundsException: " + "weakChecksum=" + weakChecksum + ", "
					+ "entry=" + entry;
			throw e;
		}

		return block;
	}

	private final void addBlock(int offset, int blockSize) throws IOException, CryptoException {
		int weakChecksum = RollingChecksum.calculate(buffer, offset, blockSize);
		addBlock(offset, blockSize, weakChecksum);
	}

	/**
	 * Look up the block in the blockLookupCache. If it exists, then consider it an already existing block. Otherwise,
	 * add the block and update the weak and strong checksum caches.
	 * 
	 * @param offset offset in the #buffer
	 * @param blockSize the length of the block to be added
	 * @param weakChecksum if this was already calculated
	 * @throws IOException
	 * @throws CryptoException
	 */
	private final void addBlock(int offset, int blockSize, int weakChecksum) throws IOException, CryptoException {
		// Unmatched data is still looked up by both checksums, so a repeat of an earlier block,
		// including one added earlier in this file, is recorded as existing.
		MD5Value strongChecksum = getStrongChecksum(offset, blockSize);
		long existingBlockNum = blockLookupCache.getMatchingBlock(weakChecksum, strongChecksum, blockSize);

		if (existingBlockNum == -1) {
			// Time is recorded before the handler call and startTime is reset after it, so handler
			// time is excluded from deltaDuration.
			trackTimeAndBytes(blockSize);

			context.check();

			SourceBlock block = new SourceBlock(blockSize, weakChecksum, strongChecksum);

			long blockNumber = blockHandler.handleNewBlock(context, buffer, offset, block);

			blockNumbers.add(blockNumber);
			// Cached immediately so that later repeats within this same file match this block.
			blockLookupCache.addToCache(blockNumber, blockSize, weakChecksum, strongChecksum);

			sourceBlocksMd5.update(strongChecksum.array());

			stats.incrementNumNewBytes(blockSize);
			stats.incrementNumNewBlocks();

			startTime = System.currentTimeMillis();

		} else {
			addExistingBlock(existingBlockNum, blockSize, strongChecksum);
		}
	}

	private final void addExistingBlock(long blockNumber, int blockSize, MD5Value strongChecksum) throws IOException {
		// The same timing pattern as a new block: handler time is excluded from deltaDuration.
		trackTimeAndBytes(blockSize);

		context.check();

		blockHandler.handleExistingBlock(context, blockNumber, blockSize);

		blockNumbers.add(blockNumber);

		sourceBlocksMd5.update(strongChecksum.array());

		stats.incrementNumExistingBlocks();

		startTime = System.currentTimeMillis();
	}

	/**
	 * Common method to retrieve the strong checksum (MD5). The same MD5 instance is reused and reinitialized on every
	 * call. DO NOT PUBLISH THE MD5 INSTANCE, it is an internal field of this class.
	 * 
	 * @param offset The offset of the block to checksum
	 * @param len The size of the buffer starting at offset
	 * @return MD5Value a copy of the checksum.
	 */
	private final MD5Value getStrongChecksum(int offset, int len) {
		// Shares blockMd5, so calls must not interleave; the returned value is a fresh MD5Value.
		blockMd5.init();
		blockMd5.update(buffer, offset, len);
		return new MD5Value(blockMd5.getValue());
	}

	public final DeltaBlockStats getStats() {
		return stats;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("DeltaBlockOutputStream[");
		sb.append("defaultBlockSize = ").append(this.defaultBlockSize);
		sb.append(", closed = ").append(this.closed);
		sb.append(", position = ").append(this.position);
		sb.append(", start = ").append(this.start);
		sb.append(", end = ").append(this.end);
		sb.append(", initialized = ").append(this.initialized);
		if (this.rollingEntry != null) {
			sb.append(", rollingEntry = ").append(this.rollingEntry);
		} else if (this.rollingEntries != null) {
			sb.append(", rollingEntries = ").append(Arrays.asList(this.rollingEntries));
		}
		sb.append(", onTrackBlock = ").append(this.onTrackBlock);
		sb.append(", rollingEnabled = ").append(this.rollingEnabled);
		sb.append(", newFile = ").append(this.newFile);
		sb.append(", deltaDuration = ").append(this.deltaDuration);
		sb.append(", existingBlocks = ").append(this.existingBlocks);
		if (this.debugMsg != null) {
			sb.append(", DEBUG: debugMsg = ").append(this.debugMsg);
		}
		sb.append("]");
		return sb.toString();
	}

	/**
	 * Holds the rolling state for one block size. Multiple instances share one buffer to handle multiple block sizes.
	 */
	private final class RollingEntry {
		final byte[] buf;
		final int blockSize;
		final RollingChecksum checksum;
		final boolean isDefaultBlockSize;
		int rollPos;

		int lastRollingWeakChecksum = Integer.MIN_VALUE;

		RollingEntry(final byte[] buf, final int blockSize, RollingChecksum checksum, boolean isDefaultBlockSize) {
			this.buf = buf;
			this.blockSize = blockSize;
			this.checksum = checksum;
			this.isDefaultBlockSize = isDefaultBlockSize;
		}

		final void initRolling(final int position) {
			try {
				checksum.init(buf, position, blockSize);
				// rollPos is the index of the last byte in the window. Example: position 10 with
				// block size 4 covers 10..13, so rollPos is 13.
				rollPos = blockSize - 1 + position;
			} catch (ArrayIndexOutOfBoundsException e) {
				debugMsg = "INIT ROLLING: ArrayIndexOutOfBoundsException: " + "position=" + position + ", " + this;
				throw e;
			}
		}

		final void roll() {
			try {
				rollPos++;
				// Advances the window one byte by feeding the next byte after it.
				checksum.roll(buf[rollPos]);

			} catch (ArrayIndexOutOfBoundsException e) {
				debugMsg = "ROLL: ArrayIndexOutOfBoundsException: " + this;
				throw e;
			}
		}

		@Override
		public String toString() {
			StringBuilder b = new StringBuilder();
			b.append("RollingEntry[");
			b.append("blockSize = ").append(this.blockSize);
			b.append(", rollPos = ").append(this.rollPos);
			b.append(", lastRollingWeakChecksum = ").append(this.lastRollingWeakChecksum);
			b.append("]");

			return b.toString();
		}
	}

	public static final class DeltaBlockOutputStreamException extends RuntimeException {
		private static final long serialVersionUID = -1202343745551325582L;

		public DeltaBlockOutputStreamException(String msg) {
			super(msg);
		}

		public DeltaBlockOutputStreamException(String msg, Throwable cause) {
			super(msg, cause);
		}
	}

}
