/*
 * Holds the counters of a block compaction pass: how many blocks exist, how many are marked for
 * compaction, compacted, completed or failed a checksum, plus byte totals. Callers grow the
 * counters through the append methods and zero some of them through the reset methods. The scrap
 * figures (average block size, scrap percentage, approximate scrap size) are not stored: each call
 * derives them from numBlocks, numBlocksToCompact and totalBytes. toString prints both the raw
 * counters and these derived figures.
 */
package com.renrilin.backup.manifest;

import com.renrilin.utils.MathUtils;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.Date;

public class CompactStats implements Serializable {
	private static final long serialVersionUID = -5462476601826133259L;

	/**
	 * Stays 0.0 unless setScrapPercentAllowed is called, since neither constructor sets it.
	 */
	private double scrapPercentAllowed;
	/**
	 * Defaults to Long.MAX_VALUE for the no-argument constructor; the full constructor and the
	 * setter overwrite it.
	 */
	private long currentInitialBlockNumber = Long.MAX_VALUE;

	private long lastCompactTimestamp;
	private long numBlocks;
	private long numBlocksCompleted;
	private long numBlocksToCompact;
	private long numBlocksCompacted;
	private long numBlocksFailedChecksum;
	private long bytesRemoved;
	private long totalBytes;

	public CompactStats() {
	}

	public CompactStats(final long lastCompactTimestamp, final long numBlocks, final long numBlocksCompleted,
			final long numBlocksToCompact, final long numBlocksCompacted, final long numBlocksFailedChecksum,
			final long bytesRemoved, final long totalBytes, final long currentInitialBlockNumber) {
		super();
		this.lastCompactTimestamp = lastCompactTimestamp;
		this.numBlocks = numBlocks;
		this.numBlocksCompleted = numBlocksCompleted;
		this.numBlocksToCompact = numBlocksToCompact;
		this.numBlocksCompacted = numBlocksCompacted;
		this.numBlocksFailedChecksum = numBlocksFailedChecksum;
		this.bytesRemoved = bytesRemoved;
		this.totalBytes = totalBytes;
		this.currentInitialBlockNumber = currentInitialBlockNumber;
	}

	/* Setters and getters */

	public long getLastCompactTimestamp() {
		return lastCompactTimestamp;
	}

	/**
	 * Takes no argument and stamps the current wall-clock time in milliseconds, so after
	 * construction the field can only be set to now.
	 */
	public void setLastCompactTimestamp() {
		this.lastCompactTimestamp = System.currentTimeMillis();
	}

	public long getNumBlocks() {
		return numBlocks;
	}

	public void setNumBlocks(final long numBlocks) {
		this.numBlocks = numBlocks;
	}

	public long getNumBlocksCompleted() {
		return numBlocksCompleted;
	}

	/**
	 * Adds to the running total instead of replacing it; resetNumBlocksCompleted is the only way
	 * back to zero.
	 */
	public void appendNumBlocksCompleted(final long numBlocksCompleted) {
		this.numBlocksCompleted += numBlocksCompleted;
	}

	public void resetNumBlocksCompleted() {
		this.numBlocksCompleted = 0;
	}

	public long getNumBlocksToCompact() {
		return numBlocksToCompact;
	}

	public void appendNumBlocksToCompact(final long numBlocksToCompact) {
		this.numBlocksToCompact += numBlocksToCompact;
	}

	public void resetNumBlocksToCompact() {
		this.numBlocksToCompact = 0;
	}

	public long getNumBlocksCompacted() {
		return numBlocksCompacted;
	}

	public void appendNumBlocksCompacted(final long numBlocksCompacted) {
		this.numBlocksCompacted += numBlocksCompacted;
	}

	public void resetNumBlocksCompacted() {
		this.numBlocksCompacted = 0;
	}

	public long getNumBlocksFailedChecksum() {
		return numBlocksFailedChecksum;
	}

	/**
	 * Accumulates with no matching reset method, as does bytesRemoved, so only the full
	 * constructor sets either to a chosen value.
	 */
	public void appendNumBlocksFailedChecksum(final long numBlocksFailedChecksum) {
		this.numBlocksFailedChecksum += numBlocksFailedChecksum;
	}

	public long getBytesRemoved() {
		return bytesRemoved;
	}

	public void appendBytesRemoved(final long bytesRemoved) {
		this.bytesRemoved += bytesRemoved;
	}

	public long getTotalBytes() {
		return totalBytes;
	}

	public void setTotalBytes(final long totalBytes) {
		this.totalBytes = totalBytes;
	}

	// Estimate average block size
	public long getAverageBlockSize() {
		// Casting truncates the ratio of totalBytes to numBlocks toward zero, e.g. 1000 bytes over
		// 3 blocks gives 333.
		final double avg = MathUtils.getRatio(totalBytes, numBlocks);
		return (long) avg;
	}

	// Scrap percentage of compactable blocks
	public String getScrapPercent() {
		// The pattern multiplies by 100 and keeps one decimal, so 25 of 200 blocks to compact
		// (ratio 0.125) prints as 12.5%.
		final DecimalFormat per = new DecimalFormat("0.0%");
		final double ratio = MathUtils.getRatio(numBlocksToCompact, numBlocks);
		return per.format(ratio);
	}

	// Approximate scrap size based on average block size
	public long getApproximateScrapSize() {
		// Uses the already truncated average, so 2 blocks to compact with a 333-byte average give
		// 666 rather than 666.67.
		final long avg = getAverageBlockSize();
		return numBlocksToCompact * avg;
	}

	public double getScrapPercentAllowed() {
		return scrapPercentAllowed;
	}

	public void setScrapPercentAllowed(final double scrapPercentAllowed) {
		this.scrapPercentAllowed = scrapPercentAllowed;
	}

	public long getCurrentInitialBlockNumber() {
		return currentInitialBlockNumber;
	}

	public void setCurrentInitialBlockNumber(final long currentInitialBlockNumber) {
		this.currentInitialBlockNumber = currentInitialBlockNumber;
	}

	/* Utility methods */

	@Override
	public String toString() {
		final StringBuilder buffer = new StringBuilder();
		buffer.append("CompactStats[");
		// Timestamps go through tod so an unset value of 0 prints as the number rather than as a
		// date.
		buffer.append("lastCompactTimestamp = ").append(tod(lastCompactTimestamp));
		buffer.append(", numBlocks = ").append(numBlocks);
		buffer.append(", numBlocksCompleted = ").append(numBlocksCompleted);
		buffer.append(", numBlocksToCompact = ").append(numBlocksToCompact);
		buffer.append(", numBlocksCompacted = ").append(numBlocksCompacted);
		buffer.append(", numBlocksFailedChecksum = ").append(numBlocksFailedChecksum);
		buffer.append(", bytesRemoved = ").append(bytesRemoved);
		buffer.append(", totalBytes = ").append(totalBytes);
		// The three derived figures are computed from the current counters each time the string is
		// built.
		buffer.append(", avgBlockSize = ").append(getAverageBlockSize());
		buffer.append(", scrapPercent = ").append(getScrapPercent());
		buffer.append(", approxScrapSize = ").append(getApproximateScrapSize());
		buffer.append(", scrapPercentAllowed = ").append(scrapPercentAllowed);
		buffer.append(", currentInitialBlockNumber = ").append(currentInitialBlockNumber);
		buffer.append("]");
		return buffer.toString();
	}

	// Shows positive timestamps as dates, anything else as the raw number
	private static String tod(final long tz) {
		// Positive values use Date.toString in local time; zero or negative values print as the
		// bare number, e.g. -1 as -1.
		return "" + (tz > 0 ? new Date(tz) : tz);
	}
}
