package com.renrilin.exception;

/**
 * Interface for basic status loggers.
 *
 */
public interface IExceptionLogger {
	public void info(String infoString);
	public void severe(String infoString);
	public void warning(String infoString);
	public String toString();
}
