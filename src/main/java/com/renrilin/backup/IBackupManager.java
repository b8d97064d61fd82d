package com.renrilin.backup;

/**
 * The type under which a program that hosts the backup engine holds its manager.
 */
public interface IBackupManager {
}
