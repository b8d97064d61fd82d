/*
 * Treats a long as two independent 32-bit int halves that can be read, replaced or shifted without
 * disturbing each other, and converts between timestamps and ages measured back from a reference
 * time.
 */
package com.renrilin.lang;

import com.renrilin.io.Byte;

public class LongUtil
{
	public static long setLow(long l, int i)
	{
		// Masking the int to 32 bits stops a negative value's sign extension from overwriting the
		// high half.
		return (l & 0xFFFFFFFF00000000L) | (i & 0xFFFFFFFFL);
	}

	public static int getLow(long l)
	{
		return (int)(l & 0xFFFFFFFFL);
	}

	public static long setHigh(long l, int i)
	{
		long out,il,ih;
		
		// keep just the low 32 bits
		il = l & 0xFFFFFFFFL;
		
		// move the new value over to the top
		// of its long container, the high 32 bits
		ih = (long)i << 32;
		
		// bring it all together now
		out = il | ih;
		
		return out;
	}

	public static int getHigh(long l)
	{
		return (int)(l >> 32L);
	}
	
	public static long adjustLow(long l, int i)
	{
		int oldLow = getLow(l);
		oldLow += i;
		// Overflow wraps inside the 32-bit half and never carries into the other one.
		return setLow(l, oldLow);
	}
	
	public static long adjustHigh(long l, int i)
	{
		int oldHigh = getHigh(l);
		oldHigh += i;
		return setHigh(l, oldHigh);
	}
	
	public static long setLowBool(long l, boolean b)
	{
		int i = Byte.fromBoolean(b);
		return setLow(l, i);
	}
	
	public static boolean getLowBool(long l)
	{
		int i = getLow(l);
		return Byte.toBoolean((byte)i);
	}
	
	public static long setHighBool(long l, boolean b)
	{
		int i = Byte.fromBoolean(b);
		return setHigh(l, i);
	}
	
	public static boolean getHighBool(long l)
	{
		int i = getHigh(l);
		return Byte.toBoolean((byte)i);
	}

	public static long toAge(long l, long ts)
	{
		// Example: toAge(100, 40) is 60, and fromAge(100, 60) gives 40 back; a timestamp of zero
		// or less becomes Long.MIN_VALUE, which fromAge maps to -1.
		return (ts > 0) ? (l - ts) : Long.MIN_VALUE;
	}
	
	public static long fromAge(long l, long age)
	{
		return (age > Long.MIN_VALUE) ? (l - age) : -1;
	}
}
