package com.renrilin.backup.selector;

import java.util.ArrayList;

/**
 * T is the element type of the list returned by getAvailableIncompleteTargetSets. Completed
 * destinations are counted without it.
 */
public interface IBackupSet<T extends ISelectableTargetSet>
{

    /**
     * Get the number of destinations that have been completely backed up, i.e. whose
     * number of remaining files to back up is 0.
     * 
     * @return int
     */
    public int getNumberOfCompletedDestinations();

    /**
     * Returns a list of target sets in which files are available for backup.
     * 
     * @param logBuffer - is filled with diagnostic information on each target set that is skipped.
     * @return the available, incomplete target sets
     */
    public ArrayList<T> getAvailableIncompleteTargetSets(StringBuilder logBuffer);

}
