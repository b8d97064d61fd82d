package com.renrilin.backup.event;

import com.renrilin.event.IEvent;

/**
 * Marks the events the backup engine publishes; listeners register for this type to get all of
 * them.
 */
public interface IBackupEvent extends IEvent {
}
