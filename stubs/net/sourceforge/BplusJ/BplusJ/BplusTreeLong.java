// Stand-in for net.sourceforge.BplusJ.BplusJ.BplusTreeLong of the BplusJ library, which no registry serves.
// Own code with only the members the project calls: a persistent sorted index from fixed-length keys to long.
// Plain form: the entries live in a sorted map in memory, commit() writes them all to the file, opening an
// existing file reads them back, abort() rolls back to the last commit.
package net.sourceforge.BplusJ.BplusJ;

import com.renrilin.utils.ByteArray;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * File layout: HEADERPREFIX, keyLength (int), nodeSize (int), count (int), then count times key bytes and
 * value (long), keys in ascending order.
 */
public class BplusTreeLong {

	public static final byte[] HEADERPREFIX = { 'B', 'p', 'l', 'u', 's', 'L', 'o', 'n', 'g', 1 };

	private final RandomAccessFile file;
	private final int keyLength;
	private final int nodeSize;
	private final TreeMap<ByteArray, Long> entries = new TreeMap<ByteArray, Long>();
	/** Value each key changed since the last commit had then (null: it was absent). */
	private final Map<ByteArray, Long> undo = new HashMap<ByteArray, Long>();
	private boolean open = true;

	private BplusTreeLong(RandomAccessFile file, int keyLength, int nodeSize) {
		this.file = file;
		this.keyLength = keyLength;
		this.nodeSize = nodeSize;
	}

	public static BplusTreeLong initializeInStream(RandomAccessFile file, int keyLength, int nodeSize)
			throws IOException {
		BplusTreeLong tree = new BplusTreeLong(file, keyLength, nodeSize);
		tree.write();
		return tree;
	}

	public static BplusTreeLong setupFromExistingStream(RandomAccessFile file) throws IOException,
			BplusTreeException {
		byte[] content = new byte[(int) file.length()];
		file.seek(0);
		file.readFully(content);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(content));
		try {
			byte[] prefix = new byte[HEADERPREFIX.length];
			in.readFully(prefix);
			if (!ByteArray.equals(prefix, HEADERPREFIX)) {
				throw new BplusTreeException("Not a tree file, bad header prefix");
			}
			BplusTreeLong tree = new BplusTreeLong(file, in.readInt(), in.readInt());
			for (int count = in.readInt(); count > 0; count--) {
				byte[] key = new byte[tree.keyLength];
				in.readFully(key);
				tree.entries.put(new ByteArray(key), in.readLong());
			}
			return tree;
		} catch (EOFException e) {
			throw new BufferFileException("Tree file cut short at " + content.length + " bytes");
		}
	}

	/**
	 * Everything is held in memory, so there is no node cache for this limit to cap.
	 */
	public void setFootPrintLimit(int limit) {
	}

	public boolean isOpen() {
		return open;
	}

	public long get(ByteArray key) throws BplusTreeKeyMissing {
		Long value = entries.get(key);
		if (value == null) {
			throw new BplusTreeKeyMissing("Key not found: " + key);
		}
		return value;
	}

	public boolean containsKey(ByteArray key) {
		return entries.containsKey(key);
	}

	public void set(ByteArray key, long value) throws BplusTreeBadKeyValue {
		if (key == null || key.length() != keyLength) {
			throw new BplusTreeBadKeyValue("Key must be " + keyLength + " bytes: " + key);
		}
		ByteArray copy = new ByteArray(key.array().clone());
		remember(copy, entries.put(copy, value));
	}

	/**
	 * Does nothing when the key is absent.
	 */
	public void removeKey(ByteArray key) {
		if (entries.containsKey(key)) {
			remember(key, entries.remove(key));
		}
	}

	private void remember(ByteArray key, Long before) {
		if (!undo.containsKey(key)) {
			undo.put(key, before);
		}
	}

	/** Returns null when the tree is empty. */
	public ByteArray firstKey() {
		return entries.isEmpty() ? null : entries.firstKey();
	}

	/** Returns the smallest key above the given one, which need not be in the tree, or null. */
	public ByteArray nextKey(ByteArray afterThisKey) {
		return entries.higherKey(afterThisKey);
	}

	public void commit() throws IOException {
		write();
		undo.clear();
	}

	public void abort() {
		for (Map.Entry<ByteArray, Long> e : undo.entrySet()) {
			if (e.getValue() == null) {
				entries.remove(e.getKey());
			} else {
				entries.put(e.getKey(), e.getValue());
			}
		}
		undo.clear();
	}

	/**
	 * Checks that the file reads back as a tree. If it does not, correctErrors rewrites it from the entries held
	 * now (which commits pending changes), otherwise the failure is thrown.
	 */
	public void recover(boolean correctErrors) throws IOException, BplusTreeException {
		try {
			setupFromExistingStream(file);
		} catch (BplusTreeException e) {
			if (!correctErrors) {
				throw e;
			}
			commit();
		}
	}

	public void shutdown() throws IOException {
		open = false;
		file.close();
	}

	private void write() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.write(HEADERPREFIX);
		out.writeInt(keyLength);
		out.writeInt(nodeSize);
		out.writeInt(entries.size());
		for (Map.Entry<ByteArray, Long> e : entries.entrySet()) {
			out.write(e.getKey().array());
			out.writeLong(e.getValue());
		}
		out.flush();
		file.seek(0);
		file.write(bytes.toByteArray());
		file.setLength(bytes.size());
	}
}
