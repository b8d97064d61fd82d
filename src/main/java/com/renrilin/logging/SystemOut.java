package com.renrilin.logging;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Writes a line straight to System.out, beside the log, for messages that must show even when
 * logging is already shut down (e.g. while stopping).
 */
public final class SystemOut
{
	private SystemOut()
	{
	}

	/**
	 * Prints "time INFO  Class.method: msg".
	 */
	public static void info(Class klass, String method, String msg)
	{
		String time = new SimpleDateFormat("MM.dd.yy HH:mm:ss.SSS").format(new Date());
		System.out.println(time + " INFO  " + klass.getSimpleName() + "." + method + ": " + msg);
	}
}
