package com.renrilin.backup.event;

import com.renrilin.event.Event;

/**
 * Sent by a part of the engine that ran out of memory, so the host can free what it holds.
 */
public class OutOfMemoryEvent extends Event implements IBackupEvent {

    private final OutOfMemoryError error;
    private final String message;

    public OutOfMemoryEvent(Object source, OutOfMemoryError error, String message) {
        super(source);
        this.error = error;
        this.message = message;
    }

    public OutOfMemoryError getError() {
        return error;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return super.toString() + ", " + message + ", " + error;
    }
}
