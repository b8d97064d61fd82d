package com.renrilin.backup.save.delta;

import java.io.Serializable;

/**
 * Plain long counters with no synchronization. numNewBytes counts only bytes of new blocks.
 * weakCacheHit counts every weak hit, including lookups skipped for a repeated weak value.
 * weakCacheMiss counts only lookups that then failed.
 */
public final class DeltaBlockStats implements Serializable {
	
	private static final long serialVersionUID = -1446457348392734265L;

	private long numExistingBlocks;
	private long numNewBlocks;
	private long numNewBytes;
	private long onTrackCount;
	private long offTrackCount;
	private long weakCacheHit;
	private long weakCacheMiss;

	/**
	 * Resets all counters to zero.
	 */
	public final void reset() {
		numNewBlocks = 0;
		numExistingBlocks = 0;
		numNewBytes = 0;
		onTrackCount = 0;
		offTrackCount = 0;
		weakCacheHit = 0;
		weakCacheMiss = 0;
	}

	public final long getNumNewBlocks() {
		return numNewBlocks;
	}

	/**
	 * Increment the number of new blocks by 1
	 */
	public final void incrementNumNewBlocks() {
		this.numNewBlocks++;
	}

	public final long getNumExistingBlocks() {
		return numExistingBlocks;
	}

	/**
	 * Increment the number of existing (matched) blocks by 1
	 */
	public final void incrementNumExistingBlocks() {
		this.numExistingBlocks++;
	}

	public final long getNumNewBytes() {
		return numNewBytes;
	}

	/**
	 * Increment the number of new bytes
	 * 
	 * @param inc
	 */
	public final void incrementNumNewBytes(long inc) {
		this.numNewBytes += inc;
	}

	public final long getOnTrackCount() {
		return onTrackCount;
	}

	/**
	 * Increment the on-track count by 1
	 */
	public final void incrementOnTrackCount() {
		this.onTrackCount++;
	}

	public final long getOffTrackCount() {
		return offTrackCount;
	}

	/**
	 * Increment the off-track count by 1
	 */
	public final void incrementOffTrackCount() {
		this.offTrackCount++;
	}

	public final long getWeakCacheHit() {
		return weakCacheHit;
	}

	/**
	 * Increment the weak cache hit count
	 */
	public final void incrementWeakCacheHit() {
		this.weakCacheHit++;
	}

	public final long getWeakCacheMiss() {
		return weakCacheMiss;
	}

	/**
	 * Increment the weak cache miss count
	 */
	public final void incrementWeakCacheMiss() {
		this.weakCacheMiss++;
	}

	/**
	 * Adds the counts of the other stats to this one.
	 * 
	 * @param other
	 */
	public void append(DeltaBlockStats other) {
		// Field-by-field sum, used to total stats across several streams. A counter added later
		// must also be added here and in reset().
		this.numNewBlocks += other.numNewBlocks;
		this.numExistingBlocks += other.numExistingBlocks;
		this.numNewBytes += other.numNewBytes;
		this.onTrackCount += other.onTrackCount;
		this.offTrackCount += other.offTrackCount;
		this.weakCacheHit += other.weakCacheHit;
		this.weakCacheMiss += other.weakCacheMiss;
	}

	@Override
	public String toString() {
		return "DeltaBlockStats [numNewBlocks=" + numNewBlocks
				+ ", numExistingBlocks=" + numExistingBlocks + ", numNewBytes=" + numNewBytes + ", onTrackCount="
				+ onTrackCount + ", offTrackCount=" + offTrackCount + ", weakCacheHit=" + weakCacheHit
				+ ", weakCacheMiss=" + weakCacheMiss + "]";
	}

	public String toOutputString() {
		StringBuilder sb = new StringBuilder();
		sb.append("[");
		// Values are positional with no names: new blocks, existing blocks, new bytes, on-track,
		// off-track, weak hits, weak misses. Reordering changes what a reader of this string sees.
		sb.append(this.numNewBlocks).append(",");
		sb.append(this.numExistingBlocks).append(",");
		sb.append(this.numNewBytes).append(",");
		sb.append(this.onTrackCount).append(",");
		sb.append(this.offTrackCount).append(",");
		sb.append(this.weakCacheHit).append(",");
		sb.append(this.weakCacheMiss);
		sb.append("]");
		return sb.toString();
	}
}
