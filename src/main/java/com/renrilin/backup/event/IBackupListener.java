package com.renrilin.backup.event;

/**
 * A listener for backup events. The publisher hands each event to the handleEvent method of the
 * listener whose parameter type matches the event.
 */
public interface IBackupListener {
}
