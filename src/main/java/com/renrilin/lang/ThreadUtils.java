/*
 * Small thread helpers: sleeps and monitor waits that absorb InterruptedException, text dumps of
 * every live thread (optionally with stack frames) written through the project logger, and a
 * blocking wait for a line on standard input. main sets up console-only logging at DEBUG and then
 * runs the dump methods.
 */
package com.renrilin.lang;

import com.renrilin.logging.Layout42;
import com.renrilin.logging.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Level;

public class ThreadUtils
{
	private static final Logger log = Logger.getLogger(ThreadUtils.class.getName());

	public static void delay(long ms, String msg)
	{
		log.info("Delaying " + ms + " ms: " + msg);
		delay(ms);
	}
	
	public static void sleep(long ms)
	{
		delay(ms);
	}
	
	public static void delay(long ms)
	{
		try
		{
			Thread.sleep(ms);
		}
		catch (InterruptedException e)
		{
			// Thread.sleep clears the interrupt status before throwing, so an interrupt only cuts
			// the delay short and prints a trace; callers never see it.
			e.printStackTrace();
		}
	}

	/**
	 * Same as Object.wait, but takes the monitor's lock and handles the InterruptedException.
	 */
	public static void wait(Object monitor, long delay)
	{
		synchronized (monitor)
		{
			try
			{
				// The lock is released while waiting; a delay of 0 waits until some thread
				// notifies the monitor.
				monitor.wait(delay);
			}
			catch (InterruptedException e)
			{
				// To the caller, an interrupt, a timeout and a notify all look the same.
				Thread.interrupted();
			}
		}
	}

	public static void logThreads()
	{
		log.info(" ** THREADS ** " + dumpThreads(false));
	}

	public static void logThreadsAndStackTraces()
	{
		log.info(" ** THREADS AND STACK TRACES ** " + dumpThreads(true));
	}

	public static StringBuilder dumpThreads(boolean includeStack)
	{
		StringBuilder b = new StringBuilder();
		Map<Thread, StackTraceElement[]> stacks = Thread.getAllStackTraces();
		Set<Thread> threads = stacks.keySet();
		for (Thread t : threads)
		{
			StackTraceElement[] stack = stacks.get(t);
			b.append("\n + " + t + ", t.isDaemon = " + t.isDaemon());
			if (includeStack)
			{
				b.append("\n     Stack:");
				for (StackTraceElement trace : stack)
				{
					b.append("\n       " + trace);
				}
			}
		}
		
		return b;
	}

	public static void waitForInput(String s)
	{
		try
		{
			log.info("Waiting for input: " + s);
			BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
			// The line itself is discarded; end of stream also returns at once.
			in.readLine();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	public static Set<Thread> getThreads()
	{
		return Thread.getAllStackTraces().keySet();
	}

	public static void main(String[] args)
	{
		Layout42.configureConsoleOnly(Level.DEBUG);
		log.info("threads=" + getThreads());
		logThreads();
		logThreadsAndStackTraces();
	}
}
