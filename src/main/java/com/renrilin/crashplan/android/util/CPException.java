package com.renrilin.crashplan.android.util;

/**
 * Subclass of {@link java.lang.Exception} that wraps a nested exception.
 */
public class CPException extends Exception {

    private static final long serialVersionUID = 5218526908393200840L;
    private Exception wrappedException;

    /**
     * The wrapped exception is not handed to the superclass as its cause or message. It is
     * reachable only through getWrappedException.
     */
    public CPException(Exception e) {
        this.wrappedException = e;
    }

    public Exception getWrappedException() {
        return this.wrappedException;
    }
}
