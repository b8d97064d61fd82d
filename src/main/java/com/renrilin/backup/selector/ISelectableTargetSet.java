package com.renrilin.backup.selector;

/**
 * T is the type of the target set compared against in compareDistance.
 */
public interface ISelectableTargetSet <T> 
{
    /**
     * compareDistance
     * @param thisTs - target set in question
     * @return distance
     */
    int compareDistance(T thisTs);

    String toId();

    int getNumRemainingFilesToBackup();
}
