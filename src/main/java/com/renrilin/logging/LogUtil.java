/*
 * Logging helpers: reload java.util.logging settings from a properties file, lower a log4j
 * logger's threshold across the whole repository, and walk a throwable's cause chain to find
 * either the first IDebugException or the deepest cause. Layout42 uses findDebugException to print
 * debug objects, and getDebugExceptionSubject turns the chosen exception into a one-line subject
 * with common package prefixes removed.
 */
package com.renrilin.logging;

import com.renrilin.exception.IDebugException;
import com.renrilin.exception.NotifyException;
import com.renrilin.utils.PropertiesUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;
import java.util.logging.LogManager;

import org.apache.log4j.Level;

public class LogUtil
{
	public static void readConfig(String filename) throws IOException
	{
		//	logger property configuration file is reloaded in this method
		//	properties are loaded from config file into Properties object
		//	log manager reads configuration from Byte array
		Properties logProps = new Properties();

		PropertiesUtil.load(filename, logProps);

		// The properties are written back out as bytes because LogManager.readConfiguration takes
		// a stream; this configures java.util.logging, not log4j.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		logProps.store(out, null);
		BufferedInputStream in = new BufferedInputStream(new ByteArrayInputStream(out.toByteArray()));
		LogManager.getLogManager().readConfiguration(in);
	}
	
	public static void adjustLogLevel(Level level, String loggerName) throws Exception
	{
		org.apache.log4j.Logger rootLogger = org.apache.log4j.Logger.getRootLogger();
		org.apache.log4j.Logger logger = org.apache.log4j.Logger.getLogger(loggerName);
		// Nothing happens when the named logger already has exactly this level set and is enabled
		// for it.
		if (logger != null && (logger.getLevel() == null || !logger.getLevel().equals(level) || !logger.isEnabledFor(level)))
		{
			logger.setLevel(level);
			Enumeration loggers = rootLogger.getLoggerRepository().getCurrentLoggers();
			while (loggers.hasMoreElements())
			{
				org.apache.log4j.Logger temp = (org.apache.log4j.Logger)loggers.nextElement();
				// Every logger at least as strict as the new level, and not switched OFF, is
				// brought down to it; e.g. with DEBUG, INFO and WARN loggers become DEBUG, while
				// TRACE loggers stay as they are.
				if (temp.getEffectiveLevel().isGreaterOrEqual(level) && !Level.OFF.equals(temp.getEffectiveLevel()))
				{
					temp.setLevel(level);
				}
			}
			logger.log(level, "log." + logger.getName() + ".level=" + level.toString());
		}
	}
	
	public static IDebugException findDebugException(Throwable e)
	{
		IDebugException result = null;
		Throwable current = e;
		while (current == null || !(current instanceof IDebugException))
		{
			Throwable cause = current.getCause();
			// Prevent infinite loops
			if (cause != null && cause == current)
			{
				return result;
			}
			current = cause;
			if (current == null)
			{
				return result;
			}
		}
		result = (IDebugException)current;
		return result;
	}

	public static String getDebugExceptionSubject(Throwable e, IDebugException ee)
	{
		// use root exception for email subject if an IDebugException is not found
		String subj = (ee != null ? (Throwable)ee : getRootException(e)).toString();
		
		// Strip out subsequent lines
		int newLineInd = subj.indexOf('\n');
		if (newLineInd > -1)
		{
			subj = subj.substring(0, newLineInd);
		}
		
		// replaceFirst takes regular expressions, so each dot in these prefixes matches any
		// character; e.g. "java.lang.IllegalStateException: bad" becomes "IllegalStateException:
		// bad".
		return subj.replaceFirst(NotifyException.class.getName() + ": ", "").replaceFirst("java.lang.", "").replaceFirst("javax.ejb.",
			"").replaceFirst("com.renrilin.email.exception.", "").trim();
	}
	
	public static Throwable getRootException(Throwable e)
	{
		Throwable current = e;
		Throwable result;
		do
		{
			// The loop returns the deepest cause, or e itself when it has no cause.
			result = current;
			Throwable cause = current.getCause();
			// Prevent infinite loop if a cause is itself
			if (cause != null && cause == current)
			{
				break;
			}
			current = cause;
		}
		while (current != null);
		return result;
	}
}
