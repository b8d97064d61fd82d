/*
 * Encodes booleans as the chars 't' and 'f'; decoding gives true only for exactly "t", and false
 * for null or anything else.
 */
package com.renrilin.lang;

public class Bool
{
	public static final char TRUE = 't';
	public static final char FALSE = 'f';

	private final static String TRUE_S = String.valueOf(Bool.TRUE);

	public static final char toChar(boolean b)
	{
		return b ? TRUE : FALSE;
	}

	public static final boolean fromChar(String s)
	{
		return Bool.TRUE_S.equals(s);
	}
}
