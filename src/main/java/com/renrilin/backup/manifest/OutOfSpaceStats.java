/*
 * Serializable value object describing why a block archive ran out of space, with an allotted
 * amount attached. The reason is fixed at construction, the allotted amount stays 0 until set, and
 * only QUOTA_REACHED counts as authority-driven.
 */
package com.renrilin.backup.manifest;

import java.io.Serializable;

/**
 * Holds blockarchive out of space errors.
 * 
 *  
 */
public class OutOfSpaceStats implements Serializable {

	private static final long serialVersionUID = -8914870660246264227L;

	public enum OutOfSpaceReason {FREE_SPACE_LIMIT_REACHED, ALLOTTED_CAPACITY_REACHED, QUOTA_REACHED, INSUFFICIENT_COMPACT_SPACE, DATA_FILE_TOO_LARGE}
	
    /**
     * Recheck delay on the client (one hour).
     */
	public static final long RECHECK_DELAY_CLIENT = 3600000L;
	
	/**
	 * Recheck delay on the server (half an hour).
	 */
	public static final long RECHECK_DELAY_SERVER = 1800000L;
	
	private final OutOfSpaceReason reason;
	/**
	 * Defaults to 0 when setAllotted is never called; toString reports whatever value is held.
	 */
	private long allotted;

	public OutOfSpaceStats(OutOfSpaceReason reason) {
		this.reason = reason;
	}

	public OutOfSpaceReason getReason() {
		return reason;
	}

	public long getAllotted() {
		return allotted;
	}

	public void setAllotted(long allotted) {
		this.allotted = allotted;
	}
	
	public boolean isAuthorityDrivenQuota (){
		// Every other reason, including ALLOTTED_CAPACITY_REACHED, returns false.
		return (reason == OutOfSpaceReason.QUOTA_REACHED);
	}

	@Override
	public String toString() {
		StringBuilder buffer = new StringBuilder();
		buffer.append("OutOfSpaceStats[");
		buffer.append("reason = ").append(reason);
		buffer.append(", allotted = ").append(allotted);
		buffer.append("]");
		return buffer.toString();
	}

}
