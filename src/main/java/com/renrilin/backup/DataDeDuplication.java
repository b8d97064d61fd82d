package com.renrilin.backup;

/**
 * How hard the backup looks for blocks already in the archive.
 */
public enum DataDeDuplication {
    AUTOMATIC, FULL, MINIMAL
}
