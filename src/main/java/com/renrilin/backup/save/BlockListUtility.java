package com.renrilin.backup.save;

import com.renrilin.io.Control;
import com.renrilin.io.ControlException;
import com.renrilin.logging.Logger;

import java.util.ArrayList;
import java.util.List;

public final class BlockListUtility {

	//=========================================================================
	// Options
	//=========================================================================

	private static final int MIN_RANGE_SIZE = 2;

	//=========================================================================
	// Static
	//=========================================================================

	private static final Logger log = Logger.getLogger(BlockListUtility.class.getName());

	//=========================================================================
	// Build
	//=========================================================================

	public static final long[] buildInstructions(long[] oldBlockList, long[] newBlockList) throws ControlException {
		return buildInstructions(null, oldBlockList, newBlockList);
	}

	public static final long[] buildInstructions(Control control, long[] oldBlockList, long[] newBlockList) throws ControlException {
		// With no old list there is nothing to compare against, so the same new array is returned.
		return (oldBlockList != null) ?
				new InstructionBuilder(control, oldBlockList, newBlockList).buildInstructions() : newBlockList;
	}

	public static final long[] buildBlockList(long[] oldBlockList, long[] instructions) throws ControlException {
		return buildBlockList(null, oldBlockList, instructions);
	}

	/**
	 * Replays instructions against the old list: an entry followed by a negative one is a range,
	 * the old list's index and minus the count ({5, -3} is old[5..7]); any other entry is a block.
	 */
	public static final long[] buildBlockList(Control control, long[] oldBlockList, long[] instructions) throws ControlException {
		List<Long> blocks = new ArrayList<Long>();
		for (int i = 0; i < instructions.length; i++) {
			if (control != null && i % 1000 == 999) control.check();
			if (i + 1 < instructions.length && instructions[i + 1] < 0) {
				for (int j = 0; j < -instructions[i + 1]; j++) {
					blocks.add(oldBlockList[(int) instructions[i] + j]);
				}
				i++;
			} else {
				blocks.add(instructions[i]);
			}
		}
		long[] result = new long[blocks.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = blocks.get(i);
		}
		return result;
	}

	//=========================================================================
	// InstructionBuilder
	//=========================================================================

	private static final class InstructionBuilder {
		private final Control control;
		private final long[] oldBlockList;
		private final long[] newBlockList;
		private final List<Long> instructions = new ArrayList<Long>();
		// current position in old block list
		int oldIndex;
		// current position in new block list
		int newIndex;
		// beginning of matches (if any)
		int matchStart = -1;
		// number of matches found between match and index (once match complete
		// this becomes length of matches found)
		int matchCount;

		public InstructionBuilder(Control control, long[] oldBlockList, long[] newBlockList) {
			this.control = control;
			this.oldBlockList = oldBlockList;
			this.newBlockList = newBlockList;
		}

		/**
		 * Grows a run of new blocks while it is found in the old list, then writes it and starts
		 * the next run at the block that broke it.
		 */
		private long[] buildInstructions() throws ControlException {
			for (newIndex = 0; newIndex < newBlockList.length; newIndex++) {
				if (matchStart < 0) {
					matchStart = newIndex;
				}
				if (!match()) {
					writeInstructions();
				}
			}
			writeInstructions();
			long[] result = new long[instructions.size()];
			for (int i = 0; i < result.length; i++) {
				result[i] = instructions.get(i);
			}
			return result;
		}

		/**
		 * Searches the old list, starting at oldIndex, for new blocks matchStart through newIndex.
		 * matchStart 2 with newIndex 4 looks for 3 blocks. The first hit wins and moves oldIndex
		 * there. The scan stops once fewer than that many old blocks remain.
		 */
		private boolean match() throws ControlException {
			int numToMatch = (newIndex - matchStart) + 1;
			int count = 1;

			for (int i = oldIndex; (oldBlockList.length - i) >= numToMatch; ++i) {
				if (matchOldAndNew(i, matchStart, numToMatch)) {
					oldIndex = i;
					matchCount = numToMatch;
					return true;
				}
				if (control != null) {
					// count equals the candidate position tried, so control.check runs on every
					// 1000th position. Without a control no checks are made.
					if (count++ % 1000 == 0) control.check();
				}

			}

			return false;
		}

		private boolean matchOldAndNew(int oldStart, int newStart, int len) {
			for (int i = 0; i < len; ++i) {
				if (oldBlockList[oldStart + i] != newBlockList[newStart + i]) { return false; }
			}
			return true;
		}

		/**
		 * Runs longer than MIN_RANGE_SIZE (2) go out as a range. Runs of 1 or 2 are copied as
		 * literal block ids, and newIndex steps back one. Without a match, the block at newIndex
		 * is copied when it is in bounds.
		 */
		private void writeInstructions() {

			if (matchCount > 0) {
				// write ranges/data
				if (matchCount > MIN_RANGE_SIZE) {
					writeRange();
				} else {
					writeBlocks();
				}
				// adjust index back (skip match)
				--newIndex;
			} else {
				// write block (no match)
				if (newIndex < newBlockList.length) {
					instructions.add(newBlockList[newIndex]);
				}
			}

			reset();
		}

		/**
		 * oldIndex returns to 0, so the next search scans the old list from its start.
		 */
		private void reset() {
			oldIndex = 0;
			matchStart = -1;
			matchCount = 0;
		}

		private void writeBlocks() {
			for (int i = 0; i < matchCount; ++i) {
				instructions.add(newBlockList[matchStart + i]);
			}
		}

		private void writeRange() {
			instructions.add((long) oldIndex);
			instructions.add((long) -matchCount);
		}

	}
}
