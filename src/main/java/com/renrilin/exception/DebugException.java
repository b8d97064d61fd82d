package com.renrilin.exception;

import com.renrilin.logging.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Extension of Exception that allows users to associate debugging objects with the Exception.
 *
 */

public class DebugException extends Exception implements IDebugException {
	private static final long serialVersionUID = 3516655987879304532L;
	
	private boolean sendNow;
    protected List<Object> objects = new ArrayList<Object>();
	private final StringBuffer logs = new StringBuffer();
	
    public DebugException() {
        super();
    }
    
	public DebugException(final String message) {
		super(message);
	}
	
	public DebugException(final String message, final Throwable cause) {
		super(message, cause);
		if(cause instanceof IDebugException && cause != null) {
			logs.append(((IDebugException)cause).getLogs());
			objects.addAll(((IDebugException)cause).getObjects());
		}
	}
	
	/**
	 * Constructor for debug data constructor.
	 * 
	 * @param message
	 * @param objects - This array of Objects will be searched for cause Objects, which will be assigned to the new Exception.
	 */
	public DebugException(final String message, final Throwable cause, final Object... objects) {
		super(message, cause);
		if(cause instanceof IDebugException && cause != null) {
			IDebugException eeCause = (IDebugException)cause;
			this.logs.append(eeCause.getLogs());
			this.objects.addAll(eeCause.getObjects());
		} 
		addObjects(objects);
	}

    
	/**
	 * This constructor should be used for non-contemplated situations.
	 * For example, the instantiator may want to log the status of the application or system.
	 * @param message
	 * @param objects - Objects to associate the new exception with.
	 */
	public DebugException(final String message, final Object... objects) {
		super(message);
        addObjects(objects);
	}
	
	public DebugException(final Throwable t) {
		super(t);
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
                else {
                    this.objects.add("null");
                }
            }
        }
    }
	
	public String getLogs() {
		return logs.toString();
	}

	public void addLogs(final IExceptionLogger logger) {
		logs.insert(0, logger.toString());
	}
	
	public void addLogs(final String logs) {
		this.logs.insert(0, logs);
	}
	
    public String getProcessedMessage() {
        return Logger.processObjects(super.getMessage(), objects.toArray()).toString();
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
