package com.renrilin.backup.save;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class BlockListUtilityTest {

	@Test
	public void instructionsAgainstTheOldListRebuildTheNewList() throws Exception {
		long[] old = {10, 11, 12, 13, 14, 15, 16};
		long[] changed = {10, 11, 12, 13, 20, 15, 16, 21};

		long[] instructions = BlockListUtility.buildInstructions(old, changed);

		// a run of more than two old blocks is a range; shorter runs and new blocks are listed
		assertArrayEquals(new long[] {0, -4, 20, 15, 16, 21}, instructions);
		assertArrayEquals(changed, BlockListUtility.buildBlockList(old, instructions));
		assertArrayEquals(new long[] {0, -7}, BlockListUtility.buildInstructions(old, old));
	}
}
