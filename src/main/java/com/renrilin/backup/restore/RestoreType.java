package com.renrilin.backup.restore;

/**
 * The kind of a restore job, as the host that submitted it names it. The engine only carries it.
 */
public enum RestoreType {
}
