/*
 * A default transaction of type 0x07 that carries only a timestamp and a file id, plus a natural
 * ordering so these records can be sorted.
 */
package com.renrilin.backup.manifest.transaction;

import com.renrilin.io.path.FileId;

import java.nio.ByteBuffer;

public class VersionRemoved extends DefaultTransaction implements Comparable<VersionRemoved> {

	public static final byte TYPE = 0x07;

	private static final long serialVersionUID = 5694869317121205982L;


	public VersionRemoved(final long timestamp, final FileId fileId) {
		super(timestamp, fileId);
	}

	public VersionRemoved(final byte[] bytes) {
		this(ByteBuffer.wrap(bytes));
	}

	public VersionRemoved(final ByteBuffer buf) {
		super(buf);
	}

	@Override
	public byte getTxType() {
		return TYPE;
	}

	// orders by timestamp, then by file id
	@Override
	public int compareTo(final VersionRemoved another) {
		long tz1 = getTimestamp();
		long tz2 = another.getTimestamp();

		// An explicit three-way comparison of the longs; narrowing a subtraction to int could
		// overflow and flip the sign. Example: timestamps 500 and 500 give 0, so the file ids
		// decide.
		int i;
		if (tz1 < tz2) {
			i = -1;
		}
		else if (tz1 == tz2) {
			i = 0;
		}
		else {
			i = 1;
		}
		return (i == 0) ? getFileId().compareTo(another.getFileId()) : i;
	}
}
