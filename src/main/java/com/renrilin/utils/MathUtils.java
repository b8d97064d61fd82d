package com.renrilin.utils;

public class MathUtils
{
    /**
     * Returns a / b for positive b, 1 when both are zero, and 0 otherwise, including any negative
     * b.
     */
    public static double getRatio( double a, double b )
    {
        double ratio = 0;

        if ( b > 0 )
        {
            ratio = a / b;
        }
        else if ( a == 0 && b == 0 )
        {
            ratio = 1;
        }

        return ratio;
    }

    /**
     * rate = num / (elapsed / 1000) OR rate = num / (elapsed * 0.001)
     * 
     * @param num
     * @param elapsed elapsed time in milliseconds
     * @return the rate per second, or 0 if elapsed is not positive
     */
    public static double getRate( double num, double elapsed )
    {
        double rate = 0;

        // Non-positive elapsed yields 0 instead of infinity. Example: num 500 over elapsed 2000 ms
        // gives 250 per second.
        if ( elapsed > 0 )
        {
            rate = num / ( elapsed / 1000 );
        }

        return rate;
    }

    public static double getDuration( double numBytes, double bytesPerSecond )
    {
        double duration = 0;

        if ( bytesPerSecond > 0 )
        {
            // Example: 10,000 bytes at 2,000 bytes per second gives 5 seconds. A zero or negative
            // speed yields 0.
            duration = numBytes / bytesPerSecond;
        }

        return duration;
    }

    /**
     * Turns a particular bit on/off.
     * 
     * @param bitFlagToChange the bit flag to set for the oldValue.
     * @param onOrOff true if you want to turn the bit on, false if you want to turn the bit off.
     * @param oldValue the current setting of all the bits. 
     * @return the new value of all the bits.
     */
    public static int changeBitValue( int bitFlagToChange, boolean onOrOff, int oldValue )
    {
        // True only when every bit of the flag is already set. If the flag spans several bits and
        // only some are set, it counts as off and the turn-on branch ORs them all in.
        boolean enabled = ( ( bitFlagToChange & oldValue ) == bitFlagToChange );
        int newValue;

        if ( onOrOff == enabled )
        {
            newValue = oldValue;
        }
        else
        {
            if ( enabled )
            {
                //turn off
                newValue = oldValue & ~bitFlagToChange;
            }
            else
            {
                //turn on
                newValue = oldValue | bitFlagToChange;
            }
        }
        return newValue;
    }

    /**
     * Logarithm with base 2.
     * 
     * @param x value.
     * @return log<sub>2</sub>(x)
     */
    public static double log2( double x )
    {
        // Non-positive x gives NaN or negative infinity from Math.log.
        return Math.log( x ) / Math.log( 2 );
    }
}
