package com.renrilin.crashplan.android.service.archive;

/**
 * Sent with the exception message in archive error broadcasts. ArchiveBlockingRequest turns any
 * such broadcast into NOT_AUTHORIZED.
 */
public enum ArchiveError {
	/**
	 * An error that prevents the storage of returned FileVersions -- usually something is wrong in the protocol
	 */
	PROTOBUFFER_EXCEPTION, 
	
	/**
	 * An error that prevents the user from accessing the destination the node is from
	 */
	CRYPTO_EXCEPTION,
	
	/**
	 * An error that means the clients credentials are out of date.
	 */
	NOT_AUTHORIZED, 
	
	/**
	 * The event is related to a specific peer. See message / exception.
	 */
	PEER_EXCEPTION
}
