package com.renrilin.utils;

/**
 * Log line helpers that hide what a line repeats from the line before it. The repeated part is the
 * longest common prefix of the two texts that ends just after a delimiter.
 */
public class Columizer {

	/** A copy of current with the repeated part replaced by blanks, so columns keep their width. */
	public static StringBuffer columize(StringBuffer last, StringBuffer current, char[] delims) {
		int n = repeatedLength(last, current, delims);
		StringBuffer result = new StringBuffer(current.length());
		for (int i = 0; i < n; i++) {
			result.append(' ');
		}
		return result.append(current.substring(n));
	}

	/** A copy of current without the repeated part. */
	public static StringBuffer stripDups(StringBuffer last, StringBuffer current, char[] delims) {
		return new StringBuffer(current.substring(repeatedLength(last, current, delims)));
	}

	private static int repeatedLength(StringBuffer last, StringBuffer current, char[] delims) {
		int n = 0;
		if (last != null) {
			int max = Math.min(last.length(), current.length());
			for (int i = 0; i < max && last.charAt(i) == current.charAt(i); i++) {
				if (isDelim(current.charAt(i), delims)) {
					n = i + 1;
				}
			}
		}
		return n;
	}

	private static boolean isDelim(char c, char[] delims) {
		for (char d : delims) {
			if (c == d) {
				return true;
			}
		}
		return false;
	}
}
