/*
 * A log4j layout that renders each event as one line: timestamp, level, thread name and class
 * name, each padded or cut to a fixed width, then the message, then any throwable's stack trace
 * plus the objects carried by an IDebugException found in its cause chain. When the static
 * columize flag is on, the instance remembers the previous line's time, level, thread and class
 * and blanks or strips the parts that repeat, so only changes stand out. format is synchronized
 * because it reuses the shared Date, the argument array and those last-seen fields.
 */
package com.renrilin.logging;

import com.renrilin.exception.IDebugException;
import com.renrilin.utils.Columizer;
import com.renrilin.utils.LangUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Layout;
import org.apache.log4j.Level;
import org.apache.log4j.spi.LoggingEvent;
import org.apache.log4j.spi.ThrowableInformation;

@SuppressWarnings(
{ "ThrowablePrintedToSystemOut" })
public class Layout42 extends Layout
{
	private static boolean columize;
	
	private static boolean compressCategory = false;

	public static final String PROP_COLUMIZE = "PropColumize";
	public static final String PROP_COMPRESS_CATEGORY = "PropCompressCategory";
	
	private static final int COL_DATETIME = 15;
	private static final int COL_LEVEL = 7; // "debug   "
	private static final int COL_THREAD = 20;
	private static final int COL_CATEGORY_SHORT = 30;
	private static final int COL_CATEGORY_LONG = 40;
	
	private static final String format = "{0,date,MM.dd.yy HH:mm:ss.SSS}";
	
	// The static block fills this with spaces, and padding appends a slice of it, so no pad can be
	// wider than COL_CATEGORY_LONG (40), the largest width in use.
	private static char[] BLANKS = new char[COL_CATEGORY_LONG];
	
	// Indexes 0 and 1 are the brackets around the fields, and 2 is the space used as separator and
	// padding; the whole set is passed to Columizer as delimiters.
	private final static char[] DELIMS =
	{ '[', ']', ' ', '.', ':', '@', '$'};

	//column order: timestamp, level, thread name, category, user message, optional exception

	//constants
	static
	{
		for (int i = 0; i < COL_CATEGORY_LONG; i++)
		{
			BLANKS[i] = DELIMS[2]; //blank space.
		}
	}

	//state variables
	private final Date dat = new Date();

	private final MessageFormat formatter;

	private StringBuffer lasttime;

	private StringBuffer lastcategory;

	private String lastlevel;

	private String lastthread;

	// Reused with dat on every call instead of being allocated per event, which is one reason
	// format must be synchronized.
	private final Object[] args = new Object[1];

	public Layout42()
	{
		this.lasttime = new StringBuffer(COL_DATETIME);
		this.lastcategory = new StringBuffer(COL_CATEGORY_SHORT);
		this.lastlevel = "";
		this.lastthread = "";
		this.formatter = new MessageFormat(Layout42.format, Locale.ENGLISH);
	}

	public synchronized String format(LoggingEvent record)
	{
		StringBuilder sb = new StringBuilder(512);
		dat.setTime(record.getTimeStamp());
		args[0] = dat;

		//0 timestamp, with columization
		sb.append(DELIMS[0]);
		StringBuffer time = new StringBuffer(COL_DATETIME);
		// The pattern yields 21 characters (8 for the date, a space, 12 for the time), so the
		// buffer grows past its capacity hint of 15.
		formatter.format(args, time, null);
		StringBuffer timeText = time;
		if (columize)
		{
			timeText = Columizer.columize(lasttime, time, DELIMS);
		}
		sb.append(timeText);
		// The full, uncolumized text becomes the reference for the next line, so each comparison
		// runs against the complete previous timestamp.
		lasttime = time;
		sb.append(DELIMS[2]);

		//1 level, with columization
		StringBuilder level = new StringBuilder(7);
		String recentLevel = record.getLevel().toString();
		// With columize on, a repeated level leaves the builder empty, and the padding below turns
		// that into seven blanks.
		if (!columize || !lastlevel.equals(recentLevel))
		{
			lastlevel = recentLevel;
			level.append(recentLevel);
		}

		//pad or truncate the field to a specific size
		int len = level.length();
		if (len < COL_LEVEL)
		{
			// Example: "DEBUG" has 5 characters and gets 2 blanks to reach the width of 7.
			level.append(BLANKS, 0, COL_LEVEL - len);
		}
		else if (len > COL_LEVEL)
		{
			level = new StringBuilder(level.substring(0, COL_LEVEL));
		}
		sb.append(level);
		sb.append(DELIMS[2]);

		//2 thread name, with columization
		String threadId = record.getThreadName();

		// A repeated thread name becomes empty and then pads to 20 blanks; a 25-character name
		// keeps only its first 20.
		if (columize && lastthread.equals(threadId))
		{
			threadId = "";
		}
		else
		{
			lastthread = threadId;
		}
		int tLen = threadId.length();
		if (tLen > COL_THREAD)
		{
			threadId = threadId.substring(0, COL_THREAD);
		}
		else if (tLen < COL_THREAD)
		{
			threadId = new StringBuffer(threadId).append(BLANKS, 0, COL_THREAD - tLen).toString();
		}
		sb.append(threadId);
		sb.append(DELIMS[2]);

		//3 class name, with columization
		StringBuffer classAndMethod = new StringBuffer(Layout42.COL_CATEGORY_SHORT);
		String className = record.getLocationInformation().getClassName();

		classAndMethod.append(className);
		if (columize)
		{
			StringBuffer classAndMethodColumnized = Columizer.stripDups(lastcategory, classAndMethod, DELIMS);
			// The unstripped name is stored as the next reference before classAndMethod is
			// replaced by the stripped copy.
			lastcategory = classAndMethod;
			classAndMethod = classAndMethodColumnized;
		}
		
		String finalClassAndMethod = classAndMethod.toString();
		int currentTabStop;
		
		if (compressCategory)
		{
			currentTabStop = COL_CATEGORY_SHORT;
		}
		else
		{
			currentTabStop = COL_CATEGORY_LONG;
		}
		len = classAndMethod.length();
		if (len > currentTabStop)
		{
			// Long names keep their tail, where the simple class name sits; e.g. a 45-character
			// name at the 40 stop loses its first 5 characters.
			finalClassAndMethod = classAndMethod.substring(len - currentTabStop);
		}
		else if (len < currentTabStop)
		{
			// Example: a 32-character name at the 40 stop gets 8 blanks.
			finalClassAndMethod = classAndMethod.append(BLANKS, 0, currentTabStop - len).toString();
		}	
		sb.append(finalClassAndMethod);
		sb.append(DELIMS[1]).append(DELIMS[2]);

		//4 user message
		String message = record.getRenderedMessage();
		sb.append(message);
		sb.append("\n");

		//5 [optional] stack trace
		ThrowableInformation ti = record.getThrowableInformation();
		if (ti != null)
		{
			try
			{
				StringWriter sw = new StringWriter();
				PrintWriter pw = new PrintWriter(sw);
				Throwable t = ti.getThrowable();
				// Objects attached to the first IDebugException in the cause chain are listed
				// after the stack trace.
				IDebugException e = LogUtil.findDebugException(t);
				List<Object> objectsList = new ArrayList<Object>();
				if (e != null)
				{
					objectsList = e.getObjects();
				}
				t.printStackTrace(pw);

				if (LangUtils.hasElements(objectsList)) //print objects if we have them
				{
					pw.write("Object(s):\n");
					for (Object s : objectsList)
					{
						pw.write(s + "\n");
					}
					pw.write("\n");
				}
				pw.close();
				sb.append(sw.toString());
			}
			catch (Exception ex)
			{
				/* try to trap any unexpected run-time errors, but swallow them to prevent an error loop */
			}
		}

		return sb.toString();
	}

	public boolean ignoresThrowable()
	{
		// Returning false tells log4j that this layout prints the throwable itself, so appenders
		// do not add it a second time.
		return false;
	}

	public void activateOptions()
	{
	}

	/**
	 * Configure the Log4J layout/console appender programmatically, as opposed to using a config file.
	 * 
	 * @param level the level for the root logger
	 */
	public static void configureConsoleOnly(org.apache.log4j.Level level)
	{
		org.apache.log4j.Logger logger = org.apache.log4j.Logger.getRootLogger();
		logger.setLevel(level);
		// Each call adds one more console appender to the root logger, so two calls print every
		// event twice; clearRootAppenders removes them all.
		ConsoleAppender consoleAppender = new ConsoleAppender(new Layout42());
		logger.addAppender(consoleAppender);
	}

	public static void clearRootAppenders()
	{
		org.apache.log4j.Logger.getRootLogger().removeAllAppenders();
	}
}
