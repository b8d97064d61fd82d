/*
 * Records read and written amounts by passing each amount and a timestamp to one of two Counter
 * objects built with the same interval and sample count. It also holds read and write rate limits,
 * which this class only stores and returns. getTotalStats and toString report both counters'
 * current counts.
 */
package com.renrilin.net;

import com.renrilin.utils.Counter;

public class IOCounter
{	
	private static final int NUM_FOR_AVERAGE = 10;
	
	private static final long RATE_INTERVAL = 1000;

	private final Counter readCounter = new Counter(RATE_INTERVAL, NUM_FOR_AVERAGE);
	
	private final Counter writeCounter = new Counter(RATE_INTERVAL, NUM_FOR_AVERAGE);
	
	/**
	 * Zero by default; no method in this class checks either limit.
	 */
	private long writeRateLimit = 0;
	
	private long readRateLimit = 0;
	
	
	public long getReadRateLimit()
	{
		return readRateLimit;
	}

	public void setReadRateLimit(long readRateLimit)
	{
		this.readRateLimit = readRateLimit;
	}

	public long getWriteRateLimit()
	{
		return writeRateLimit;
	}

	public void setWriteRateLimit(long writeRateLimit)
	{
		this.writeRateLimit = writeRateLimit;
	}

	public IOCounter()
	{
		
	}
	
	public Counter getReadCounter()
	{
		return readCounter;
	}
	
	public Counter getWriteCounter()
	{
		return writeCounter;
	}

	public void addRead(long num, long now)
	{
		readCounter.add(num, now);
	}
	
	public void addWrite(long num, long now)
	{
		writeCounter.add(num, now);
	}

	public String getTotalStats()
	{
		// Read count first, then write count, for example "total:120:45".
		return "total:"+readCounter.currentCount()+":"+writeCounter.currentCount();
	}

	@Override
	public String toString()
	{
		return getTotalStats();
	}

}
