/*
 * Tracks the target sets of one configured backup set and answers two questions about them for
 * backup selection: how many are fully backed up, and which still have work and may be recommended
 * now. Target sets are registered through add, and each query walks the current list against each
 * set's live stats. Availability and recommendation decisions are delegated to the shared
 * BackupSelector, and reasons for skipping go into the caller's log buffer.
 */
package com.renrilin.backup.selector;

import com.renrilin.backup.config.BackupSetConfig;

import java.util.ArrayList;
import java.util.List;

class BackupSet implements IBackupSet
{
    private final BackupSetConfig backupSetConfig;
    /**
     * Filled only through add, in insertion order. Both queries read each set's stats on every
     * call, so the results change as backups progress.
     */
    private final List<TargetSet> targets = new ArrayList<TargetSet>();;
    private final BackupSelector backupSelector;
    
    
    public BackupSet(BackupSelector backupSelector, BackupSetConfig backupSetConfig)
    {
        this.backupSelector = backupSelector;
        this.backupSetConfig = backupSetConfig;
    }
    
    public void add(TargetSet ts)
    {
        targets.add(ts);
    }
    
    
    /* (non-Javadoc)
     * @see com.renrilin.backup.selector.IBackupSet#getNumberOfCompletedDestinations()
     */
    public int getNumberOfCompletedDestinations()
    {
        int numCompleted = 0;
        for (TargetSet targetSet : targets)
        {
            // A set counts as complete only when exactly zero files remain. For example, sets with
            // 0, 5 and 0 remaining files give a result of 2.
            if (targetSet.getStats().getNumRemainingFilesToBackup() == 0)
            {
                numCompleted++;
            }
        }
        return numCompleted;
    }
    
    /* (non-Javadoc)
     * @see com.renrilin.backup.selector.IBackupSet#getAvailableIncompleteTargetSets(java.lang.StringBuilder)
     */
    public ArrayList<ISelectableTargetSet> getAvailableIncompleteTargetSets(StringBuilder logBuffer)
    {
        ArrayList<ISelectableTargetSet> incomplete = new ArrayList<ISelectableTargetSet>();
        for (TargetSet targetSet : targets)
        {
            /*
             * Target sets with nothing left to back up are skipped.
             */
            if (targetSet.getStats().getNumRemainingFilesToBackup() > 0)
            {
                // The destination's availability is checked first, so isOkToRecommendForBackup
                // runs only for available sets with files remaining. Either call may append its
                // reasons to logBuffer.
                boolean available = backupSelector.isAvailableForBackup(
                    targetSet.getBackupTarget(), logBuffer);
                /*
                 * Only consider the target set further if its destination is available for backup.
                 */
                if (available)
                {
                    boolean okToRecommend = backupSelector.isOkToRecommendForBackup(targetSet, logBuffer);
                    if (okToRecommend)
                    {
                        incomplete.add(targetSet);
                    }
                }
            }
            else
            {
                if ( BackupSelector.finer() )
                {
                    logBuffer.append("    SKIP (nothing todo) - " + targetSet.toId() + "\n");
                }
            }
        }
        return incomplete;
    }
    
    
    @Override
    public String toString()
    {
        // Reports only the config id and the number of registered target sets, not their stats.
        return "backupSetId=" + backupSetConfig.getId() + ", #targets=" + targets.size();
    }
}
