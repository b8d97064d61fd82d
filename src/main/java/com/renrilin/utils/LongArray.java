package com.renrilin.utils;

/**
 * Growable array of longs that reallocates on every add and remove. Duplicates are allowed and
 * stay in insertion order.
 */
public class LongArray
{
    private long[] array;

    /**
     * Constructor
     * 
     * @param initialValues
     */
    public LongArray( long[] initialValues )
    {
        // Keeps the caller's array as the backing store, so later changes to that array show
        // through here.
        this.array = initialValues;
    }

    /**
     * Constructor.  Creates an array with one item.
     * 
     * @param initialValue
     */
    public LongArray( long initialValue )
    {
        this.array = new long[] { initialValue };
    }

    /**
     * Returns true if the supplied value is found in the array. 
     * 
     * @param value to look for
     * @return true if contained
     */
    public boolean contains( long value )
    {
        if ( array.length > 0 )
        {
            for ( long v : array )
            {
                if ( value == v )
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Add an item to the array
     * 
     * @param toAdd
     */
    public void add( long toAdd )
    {
        if ( array.length == 0 )
        {
            array = new long[] { toAdd };
        }
        else
        {
            long[] old = array;
            int len = old.length;
            // Each add copies the whole array, so n adds cost O(n²) element copies in total.
            array = new long[len + 1];
            System.arraycopy( old, 0, array, 0, len );
            array[len] = toAdd;
        }
    }

    /**
     * Removes value from the arrays (iff value is found).
     */
    public void remove( long toRemove )
    {
        if ( array.length > 0 )
        {
            // Counts every occurrence first so the new array can be sized exactly. All duplicates
            // of the value are removed, not only the first.
            int numRemoved = 0;
            for ( long value : array )
            {
                if ( value == toRemove )
                {
                    numRemoved++;
                }
            }

            int newLength = array.length - numRemoved;
            if ( newLength >= 0 )
            {
                long[] old = array;
                array = new long[newLength];
                int newIndex = 0;
                for ( long value : old )
                {
                    if ( value != toRemove )
                    {
                        array[newIndex] = value;
                        newIndex++;
                    }
                }
            }
            else
            {
                array = new long[0];
            }
        }
    }

    /**
     * Gets the values in the array.
     * 
     * @return the backing array
     */
    public long[] values()
    {
        // Returns the backing array itself, not a copy.
        return array;
    }
}
