/*
 * Checked debug exception whose message always starts with NOTIFY_PREFIX; the two-argument form
 * also attaches debugging objects.
 */
package com.renrilin.exception;

public class NotifyException extends DebugException {
    public static final String NOTIFY_PREFIX = "NOTIFY: ";
    
	private static final long serialVersionUID = 1901649979664593365L;

    
    public NotifyException(String message) {
        super(NOTIFY_PREFIX + message);
    }

    public NotifyException(String message, Object[] objects) {
        super(NOTIFY_PREFIX + message, objects);

    }
}
