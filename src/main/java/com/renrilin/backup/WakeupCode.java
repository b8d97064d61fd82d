/*
 * Each constant names one cause for waking the backup selector. The names are mixed case, unlike
 * the other enums here.
 */
package com.renrilin.backup;

/**
 * What woke the backup selector.
 */
public enum WakeupCode {
    SetUp, SetLicense, StartBackupManager, StopBackupManager, EnableBackup, DisableBackup, Disconnect,
    ValidationDone, ValidateTargets, BackupReady, BackupNotReady, UsingForBackup, NotUsingForBackup,
    BackupStopped, RestoreStopped, OutOfSpace, ScanStarted, ScanStopped, FileCheckDone,
    BackupRunWindowChanged, SelectorStopped
}
