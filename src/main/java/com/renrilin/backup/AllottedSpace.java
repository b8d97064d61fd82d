/*
 * Space allotment constants: two special values, byte minimums and a fill ratio.
 */
package com.renrilin.backup;

public interface AllottedSpace {
    
    public long UNDEFINED = 0L;
    public long UNLIMITED = -1L;
    public long MIN_ALLOTTED = 1000000000L; // 1GB
    public long MIN_FREE = 1000000000L; // 1GB
    public double FULL_PERCENTAGE = 0.98; // 98%

}
