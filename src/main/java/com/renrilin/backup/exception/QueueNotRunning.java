package com.renrilin.backup.exception;

import com.renrilin.io.ControlException;

/**
 * Thrown from a queue's control check when the queue was stopped, ending the work in progress.
 */
public class QueueNotRunning extends ControlException {

    private static final long serialVersionUID = 4870290458617384406L;

    private final String message;

    public QueueNotRunning(String message) {
        super();
        this.message = message;
    }

    @Override
    public String getMessage() {
        return message;
    }
}
