/*
 * Keeps a mutable header-complete flag next to the fixed header; the flag starts false and changes
 * only through setHeaderBufferComplete. The priority and discardable flags pass unchanged to
 * DataBufferList.
 */
package com.renrilin.messaging.nio;

import com.renrilin.nio.DataBuffer;
import com.renrilin.nio.DataBufferList;
import com.renrilin.protomover.MessageHeader;

/*
 * Buffer list that carries the header of the message it belongs to.
 */
public class MessageDataBufferList extends DataBufferList {

	private boolean headerBufferComplete = false;
	private final MessageHeader header;

	public MessageDataBufferList(DataBuffer[] buffers, MessageHeader header, boolean priority, boolean discardable) {
		super(buffers, priority, discardable);
		this.header = header;
	}

	public MessageHeader getHeader() {
		return header;
	}

	public boolean isHeaderBufferComplete() {
		return headerBufferComplete;
	}

	public void setHeaderBufferComplete(boolean headerBufferComplete) {
		this.headerBufferComplete = headerBufferComplete;
	}
}
