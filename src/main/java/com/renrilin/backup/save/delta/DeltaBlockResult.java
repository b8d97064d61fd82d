/*
 * Carries the outcome of a delta write: the ordered block numbers, the whole-file MD5, an MD5 over
 * the per-block checksums, and the counters, as built by DeltaBlockOutputStream.finish.
 */
package com.renrilin.backup.save.delta;

import com.renrilin.crypto.MD5Value;

import java.util.List;

public class DeltaBlockResult {

	/**
	 * One entry per block, new or reused, in stream order; the constructor stores the given list
	 * reference as is.
	 */
	private final List<Long> blockNumbers;
	private final MD5Value sourceFileChecksum;
	/**
	 * Fed with each block's strong checksum in order, so reordering blocks changes it.
	 */
	private final MD5Value sourceBlocksChecksum;
	private final DeltaBlockStats deltaStats;

	public DeltaBlockResult(List<Long> blockNumbers, MD5Value sourceFileChecksum, MD5Value sourceBlocksChecksum,
			DeltaBlockStats deltaStats) {
		this.blockNumbers = blockNumbers;
		this.sourceFileChecksum = sourceFileChecksum;
		this.sourceBlocksChecksum = sourceBlocksChecksum;
		this.deltaStats = deltaStats;
	}

	/**
	 * @return the blockNumbers
	 */
	public List<Long> getBlockNumbers() {
		return this.blockNumbers;
	}

	/**
	 * @return the sourceFileChecksum
	 */
	public MD5Value getSourceFileChecksum() {
		return this.sourceFileChecksum;
	}
	
	/**
	 * @return the sourceBlocksChecksum
	 */
	public MD5Value getSourceBlocksChecksum() {
		return this.sourceBlocksChecksum;
	}

	/**
	 * @return the deltaStats
	 */
	public DeltaBlockStats getDeltaStats() {
		return this.deltaStats;
	}

}
