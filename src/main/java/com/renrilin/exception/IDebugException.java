package com.renrilin.exception;

import java.util.List;

/**
 * Identifies a DebugException and it's functionality.
 *
 */

public interface IDebugException {
    /**
     *
     * @return boolean
     */
	public boolean isSendNow();

    /**
     * 
     * @return List<Object>
     */
	public List<Object>getObjects();

    /**
     * 
     * @return String
     */
	public String getLogs();

    /**
     * 
     * @param logger IExceptionLogger
     */
	public void addLogs(IExceptionLogger logger);

    /**
     *
     * @param logs String
     */
	public void addLogs(String logs);

    /**
     *
     * @param objects Object[]
     */
	public void addObjects(Object[] objects);
}
