package com.renrilin.messaging;

import com.renrilin.nio.shared.SharedMemoryBuffer;

import java.nio.ByteBuffer;

/**
 * A message whose bulk data travels out of band in a SharedMemoryBuffer, apart from its in-band
 * bytes.
 */
public interface ISharedMemoryMessage {
	public static final long serialVersionUID = 6088561577153208255L;

	/**
	 * Fills the SharedMemoryBuffer property with out of band data.
	 */
	public void prepare();

	/**
	 * Fills out the data that comes from the in-band software.
	 * 
	 * @param bb
	 */
	public void fromBytes(ByteBuffer bb);

	public SharedMemoryBuffer getSharedMemoryBuffer();
}
