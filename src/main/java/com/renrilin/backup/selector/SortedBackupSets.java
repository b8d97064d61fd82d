package com.renrilin.backup.selector;

import java.util.ArrayList;
import java.util.List;

/**
 * This class contains a list of backup sets and keeps track of the maximum number of
 * destinations in the set list.
 */
public class SortedBackupSets<T extends ISelectableTargetSet>
{
    /**
     * Starts at 0 and only grows through updateMax. Adding a set does not update it.
     */
    private int maxDestinations;
    private final List<IBackupSet<T>> sets = new ArrayList<IBackupSet<T>>();


    public void add(IBackupSet<T> bs)
    {
        sets.add(bs);
    }

    public List<IBackupSet<T>> getSets()
    {
        // Returns the live list, so any change the caller makes alters this object.
        return sets;
    }

    public int getMaxDestinations()
    {
        return maxDestinations;
    }

    public void updateMax(int numDestinations)
    {
        if (numDestinations > maxDestinations)
        {
            maxDestinations = numDestinations;
        }
    }

    @Override
    public String toString()
    {
        return "SortedBackupSets[maxDestinations=" + maxDestinations + ", " + sets + "]";        
    }
    
}
