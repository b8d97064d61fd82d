/*
 * Unchecked exception that carries a list of debugging objects, a log text and a send-now flag,
 * and copies these over from a cause that is also an IDebugException. Objects join through the
 * constructors or addObjects, and toString passes the standard text and those objects to
 * Logger.processObjects.
 */
package com.renrilin.exception;

import com.renrilin.logging.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Extension of RuntimeException that allows users to associate debugging objects with the Exception.
 *
 */

public class DebugRuntimeException extends RuntimeException implements IDebugException {
	/**
	 * Needed for java.io.Serializable interface.
	 */
	private static final long serialVersionUID = -3825132497103412701L;
	
	/**
	 * Stored and returned here only; nothing in this class reads it.
	 */
	private boolean sendNow;
	protected List<Object> objects = new ArrayList<Object>();
	private final StringBuffer logs = new StringBuffer();
	
	public DebugRuntimeException() {
		super();
	}
	
	public DebugRuntimeException(final String message) {
		super(message);
	}
	
	public DebugRuntimeException(final String message, final Throwable cause) {
		super(message, cause);
		// The cause's logs and objects are copied in before any new objects are added.
		if(cause instanceof IDebugException && cause != null) {
			logs.append(((IDebugException)cause).getLogs());
			objects.addAll(((IDebugException)cause).getObjects());
		}
	}
	
	/**
	 * Constructor for debug data constructor.
	 * 
	 * @param message
	 * @param objects - These objects will be assigned to the newly created exception. This array of Objects will also be searched for cause Objects.
	 */
	public DebugRuntimeException(final String message, final Throwable cause, final Object... objects) {
		super(message, cause);
		if(cause instanceof IDebugException && cause != null) {
			IDebugException eeCause = (IDebugException)cause;
			this.logs.append(eeCause.getLogs());
			this.objects.addAll(eeCause.getObjects());
		} 
		addObjects(objects);
	}
	
	public DebugRuntimeException(final String message, final Object... objects) {
		super(message);
		addObjects(objects);
	}
	
	
	public boolean isSendNow() {
		return sendNow;
	}
	
	public void setSendNow(final boolean sendNow) {
		this.sendNow = sendNow;
	}
	
	public List<Object>getObjects() {
		return objects;
	}
	
	public String getLogs() {
		return logs.toString();
	}

    /**
     * Inserts at the front, so the most recently added log text comes first.
     */
    public void addLogs(final IExceptionLogger logger) {
        logs.insert(0, logger.toString());
    }

    public void addLogs(final String logs) {
        this.logs.insert(0, logs);
    }

    /**
     * Null elements are skipped. A Throwable becomes the cause if none is set; otherwise initCause
     * throws IllegalStateException and the Throwable joins the list. With the message-only
     * constructor, objects (a, e1, e2) make e1 the cause and list a and e2; when a cause is given,
     * both throwables are listed.
     */
    public void addObjects(final Object[] objects) {
        if(objects != null && objects.length > 0) {
            for(Object element : objects) {
                if (element != null) {
                    if (element instanceof Throwable) {
                        try {
                            initCause((Throwable)element);
                        } catch (IllegalStateException e) {
                            this.objects.add(element);
                        }
                    } else {
                        this.objects.add(element);
                    }
                }
            }
        }
    }

    public String toString() {
        String result = null;

		if(objects != null) {
			result = Logger.processObjects(super.toString(), objects.toArray()).toString();
        } else {
            result = super.toString();
        }

        return result;
	}
	
}
