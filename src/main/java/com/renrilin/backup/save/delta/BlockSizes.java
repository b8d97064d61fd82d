package com.renrilin.backup.save.delta;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The block sizes a file is cut into and searched with: the first is the size new blocks get, the
 * others are only used to find blocks the archive already holds.
 */
public class BlockSizes implements Iterable<Integer> {

	private final List<Integer> sizes = new ArrayList<Integer>();

	public BlockSizes(int defaultSize, int... otherSizes) {
		sizes.add(defaultSize);
		for (int size : otherSizes) {
			if (!sizes.contains(size)) {
				sizes.add(size);
			}
		}
	}

	public Integer first() {
		return sizes.get(0);
	}

	public int size() {
		return sizes.size();
	}

	@Override
	public Iterator<Integer> iterator() {
		return sizes.iterator();
	}

	@Override
	public String toString() {
		return "BlockSizes" + sizes;
	}
}
