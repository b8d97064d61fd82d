package com.renrilin.backup.selector;

import java.util.ArrayList;

public class BackupSelectorRule<T extends ISelectableTargetSet> {

	public T getRecommended(SortedBackupSets<T> backupSets, StringBuilder logBuffer) {
		T recommendedForBackupSet = null;
		int maxDests = backupSets.getMaxDestinations();
		// Each pass looks for a set with fewer completed destinations than the pass number. If set
		// A has 1 completed and set B has 0, pass 1 skips A and picks from B.
		outer: for (int numDestinations = 1; numDestinations <= maxDests; numDestinations++) {
			for (IBackupSet<T> backupSet : backupSets.getSets()) {
				recommendedForBackupSet = getRecommendedForBackupSet(numDestinations, backupSet, logBuffer);
				if (recommendedForBackupSet != null) {
					break outer;
				}
			}
		}
		return recommendedForBackupSet;
	}

	private T getRecommendedForBackupSet(int numDestinations, IBackupSet<T> backupSet, StringBuilder logBuffer) {
		T recommended = null;
		final int numCompleted = backupSet.getNumberOfCompletedDestinations();
		// Sets that already have this many completed destinations are skipped in this pass.
		if (numCompleted >= numDestinations) {
			logBuffer.append("    SKIP SET (has enough completed destinations) numDestinations=" + numDestinations + ", numCompleted=" + numCompleted + ", "
					+ backupSet + "\n");
		} else {
			ArrayList<T> available = backupSet.getAvailableIncompleteTargetSets(logBuffer);
			for (T targetSet : available) {
				if (recommended == null) {
					recommended = targetSet;
					if (BackupSelector.finer()) {
						logBuffer.append("    RECOMMENDED (first for set) - " + recommended.toId() + "\n");
					}
				} else {
					final int remaining = targetSet.getNumRemainingFilesToBackup();
					final int recRemaining = recommended.getNumRemainingFilesToBackup();
					final int compareDistance = targetSet.compareDistance(recommended);
					// A closer target wins. At equal distance, the one with fewer remaining files
					// wins, and on a tie the earlier one stays.
					if (compareDistance == 0) {
						if (remaining < recRemaining) {
							recommended = targetSet;
							if (BackupSelector.finer()) {
								logBuffer.append("    RECOMMENDED (more complete for set) - " + targetSet.toId() + "\n");
							}
						}
					} else if (compareDistance < 0) {
						recommended = targetSet;
						if (BackupSelector.finer()) {
							logBuffer.append("    RECOMMENDED (closer for set) - " + targetSet.toId() + "\n");
						}
					}

				}
			}
		}

		return recommended;
	}

}
