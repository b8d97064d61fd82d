/*
 * Exposes an activity flag, an IOCounter, settable last read and write times, current and average
 * byte rates in each direction, and the pending message count.
 */
package com.renrilin.messaging;

import com.renrilin.net.IOCounter;

public interface IMessageIO {
	public boolean isActive();

	public IOCounter getIoCounter();

	public long getLastReadTime();

	public void setLastReadTime(long time);

	public long getLastWriteTime();

	public void setLastWriteTime(long time);

	public double getAverageWriteRateInBytesPerSec();

	public double getWriteRateInBytesPerSec();
	
	public double getReadRateInBytesPerSec();

	public double getAverageReadRateInBytesPerSec();

	public int getNumberPendingMessages();
}
