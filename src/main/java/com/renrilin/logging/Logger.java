/*
 * Wraps a log4j logger with a varargs API in which each level method checks its level first and
 * builds the text only when enabled, so disabled calls do no formatting. processObjects fills "{}"
 * placeholders with the arguments in order, appends leftover arguments after commas, renders
 * arrays, maps and collections up to ten entries, and puts every Throwable argument last with its
 * full stack trace. Each getLogger call returns a new wrapper around the log4j logger of that name
 * or class.
 */
package com.renrilin.logging;

import com.renrilin.utils.LangUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Level;

public final class Logger
{
	private static final String TOKEN = "{}";
	/**
	 * Arrays, maps and collections show at most this many entries, followed by a count of the
	 * rest.
	 */
	private static final int LIST_LIMIT = 10;

	private final org.apache.log4j.Logger log;

	/**
	 * Create a Logger.
	 * 
	 * @param klass the Class to assign to the Logger.
	 */
	private Logger(Class klass)
	{
		log = org.apache.log4j.Logger.getLogger(klass);
	}

	/**
	 * Create a Logger.
	 * 
	 * @param name the name to assign to the Logger.
	 */
	private Logger(String name)
	{
		log = org.apache.log4j.Logger.getLogger(name);
	}

	/**
	 * Create a Logger.
	 * 
	 * @param log the Logger from which to obtain configuration information. 
	 */
	private Logger(final org.apache.log4j.Logger log)
	{
		this.log = log;
	}

	/**
	 * Obtain a <code>Logger</code> instance.
	 * 
	 * @param klass the <code>Class</code>
	 * @return a <code>Logger</code> instance.
	 */
	public static final Logger getLogger(Class klass)
	{
		return new Logger(klass);
	}

	/**
	 * Obtain a <code>Logger</code> instance.
	 * 
	 * @param name or category
	 * @return a <code>Logger</code> instance
	 */
	public static final Logger getLogger(String name)
	{
		return new Logger(name);
	}

	public static Logger getRootLogger()
	{
		return new Logger(org.apache.log4j.Logger.getRootLogger());
	}

	public boolean isErrorEnabled()
	{
		// Lower ints are more verbose in log4j, so ERROR is on when the effective level is ERROR
		// or below; e.g. WARN (30000) passes and FATAL (50000) does not.
		return (log.getEffectiveLevel().toInt() <= Level.ERROR_INT);
	}

	public boolean isWarnEnabled()
	{
		return (log.getEffectiveLevel().toInt() <= Level.WARN_INT);
	}

	public boolean isInfoEnabled()
	{
		return log.isInfoEnabled();
	}

	public boolean isDebugEnabled()
	{
		return log.isDebugEnabled();
	}

	public boolean isTraceEnabled()
	{
		return log.isTraceEnabled();
	}

	public void error(String message)
	{
		// The cast hands the varargs overload a null array rather than an array holding one null,
		// so processObjects returns the message unchanged.
		error(message, (Object[])null);
	}

	public void error(String message, Object... objects)
	{
		if (isErrorEnabled())
		{
			StringBuilder buffer = processObjects(message, objects);
			log.error(buffer.toString());
		}
	}

	public void warn(String message)
	{
		warn(message, (Object[])null);
	}

	public void warn(String message, Object... objects)
	{
		if (isWarnEnabled())
		{
			StringBuilder buffer = processObjects(message, objects);
			log.warn(buffer.toString());
		}
	}

	public void info(String message)
	{
		info(message, (Object[])null);
	}

	public void info(String message, Object... objects)
	{
		if (isInfoEnabled())
		{
			StringBuilder buffer = processObjects(message, objects);
			log.info(buffer.toString());
		}
	}

	public void debug(String message)
	{
		debug(message, (Object[])null);
	}

	public void debug(String message, Object... objects)
	{
		if (isDebugEnabled())
		{
			StringBuilder buffer = processObjects(message, objects);
			log.debug(buffer.toString());
		}
	}

	public void trace(String message)
	{
		trace(message, (Object[])null);
	}

	public void trace(String message, Object... objects)
	{
		if (isTraceEnabled())
		{
			StringBuilder buffer = processObjects(message, objects);
			log.trace(buffer.toString());
		}
	}

	public String getName()
	{
		return log.getName();
	}

	@Override
	public String toString()
	{
		return "Logger[" + log + "]";
	}

	public static final StringBuilder processObjects(String message, Object... objects)
	{
		// A null message is treated as empty, so the result is never null.
		if (message == null)
		{
			message = "";
		}
		StringBuilder buffer;
		if (objects != null && objects.length > 0)
		{
			int numObjects;
			if (objects != null)
			{
				numObjects = objects.length;
			}
			else
			{
				numObjects = 0;
			}
			// numBrackets will always be >= objects that have already been processed
			// therefore, always process objects that have been passed-in before
			// processing the remaining objects in the for loop.
			int numBrackets = LangUtils.count(message, TOKEN);
			// Throwables met while filling placeholders do not use one up; they are held here and
			// printed after everything else.
			List<Throwable> throwables = new ArrayList<Throwable>(1);
			int i;
			int replaced = 0;
			// Example: "a={} b={}" with (1, ex, 2, 3) gives "a=1 b=2" after this loop, with ex
			// held and 3 still pending.
			for (i = 0; replaced < numBrackets && i < numObjects; i++)
			{
				if (objects[i] instanceof Throwable)
				{
					throwables.add((Throwable)objects[i]);
				}
				else
				{
					replaced++;
					message = LangUtils.replaceFirst(message, TOKEN, toString(objects[i]));
				}
			}

			buffer = new StringBuilder(message);
			// Starting at replaced plus the throwables already held resumes exactly where the
			// first loop stopped, since each of its passes added to one of the two.
			for (i = replaced + throwables.size(); i < numObjects; i++) //now count throwables in.
			{
				// Each leftover is appended after ", ", so "x={}" with (1, 2) gives "x=1, 2".
				if (objects[i] == null)
				{
					buffer.append(", ").append("null");
				}
				else if (objects[i] instanceof Throwable)
				{
					throwables.add((Throwable)objects[i]);
				}
				else if (objects[i] instanceof Object[])
				{
					processArray(buffer, (Object[])objects[i]);
				}
				else if (objects[i] instanceof Map)
				{
					processMap(buffer, (Map)objects[i]);
				}
				else if (objects[i] instanceof Collection)
				{
					processCollection(buffer, (Collection)objects[i]);
				}
				else
				{
					buffer.append(", ").append(objects[i].toString());
				}
			}

			// Throwables always come last, so their multi-line traces never split the message
			// text.
			processThrowables(buffer, throwables);
		}
		else
		{
			buffer = new StringBuilder(message);
		}

		return buffer;
	}

	private static final String toString(final Object o)
	{
		// arrays, maps and collections are rendered element by element
		StringBuilder buffer = new StringBuilder();

		// A null argument fills its placeholder with the text "null".
		if (o == null)
		{
			buffer.append("null");
		}
		else if (o instanceof Object[])
		{
			processArray(buffer, (Object[])o);
		}
		else if (o instanceof Map)
		{
			processMap(buffer, (Map)o);
		}
		else if (o instanceof Collection)
		{
			processCollection(buffer, (Collection)o);
		}
		else
		{
			buffer.append(o.toString());
		}

		return buffer.toString();
	}

	private static final void processThrowables(final StringBuilder builder, final List<Throwable> throwables)
	{
		for (Throwable t : throwables)
		{
			// Each throwable adds its toString text and then its stack trace, whose first line
			// repeats that text.
			builder.append(", " + t.toString() + "\n");
			StringWriter sw = new StringWriter(1024);
			PrintWriter pw = new PrintWriter(sw);
			t.printStackTrace(pw);
			builder.append(sw.toString());
		}
	}

	private static StringBuilder processArray(StringBuilder buffer, Object[] items)
	{
		return processCollection(buffer, Arrays.asList(items));
	}

	private static StringBuilder processCollection(StringBuilder buffer, Collection items)
	{
		if (items != null)
		{
			int count = 0;

			buffer.append(", [");
			for (Object o : items)
			{
				buffer.append(o != null ? o.toString() : null);
				// Example: 12 items print the first 10 separated by commas, then ", ... 2 more]";
				// 3 items print as "[a,b,c]".
				if (++count >= LIST_LIMIT)
				{
					break;
				}
				else if (count < items.size())
				{
					buffer.append(",");
				}
			}
			if (items.size() > LIST_LIMIT)
			{
				buffer.append(", ... " + (items.size() - LIST_LIMIT) + " more");
			}

			buffer.append("]");
		}
		else
		{
			buffer.append("null");
		}
		return buffer;
	}

	private static StringBuilder processMap(StringBuilder buffer, Map items)
	{
		if (items != null)
		{
			int count = 0;

			buffer.append(", [");

			Set<Map.Entry> entrySet = items.entrySet();
			for (Map.Entry entry : entrySet)
			{
				// Map entries print as "{key=value}" with the same limit of ten and the same
				// "more" count.
				buffer.append("{" + entry.getKey() + "=" + entry.getValue() + "}");
				if (++count >= LIST_LIMIT)
				{
					break;
				}
				else if (count < items.size())
				{
					buffer.append(",");
				}
			}
			if (entrySet.size() > LIST_LIMIT)
			{
				buffer.append(", ... " + (entrySet.size() - LIST_LIMIT) + " more");
			}

			buffer.append("]");
		}
		else
		{
			buffer.append("null");
		}
		return buffer;
	}
}
