package com.renrilin.backup.event;

import com.renrilin.event.Event;

/**
 * Base of the events about one backup set; the set id is the event's source.
 */
public abstract class ABackupSetEvent extends Event implements IBackupEvent {

    protected ABackupSetEvent(Long backupSetId) {
        super(backupSetId);
    }

    public Long getBackupSetId() {
        return (Long) getSource();
    }
}
