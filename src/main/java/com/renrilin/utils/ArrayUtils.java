package com.renrilin.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Array helpers.
 */
public class ArrayUtils {

	/** The non-null elements as a list; a null array gives an empty list. */
	public static <T> List<T> asNullSafeList(T[] array) {
		List<T> list = array == null ? new ArrayList<T>() : new ArrayList<T>(Arrays.asList(array));
		list.removeAll(Collections.singleton(null));
		return list;
	}

	/** The elements as a set; a null array gives an empty set. */
	public static <T> Set<T> asNullSafeSet(T[] array) {
		return array == null ? new HashSet<T>() : new HashSet<T>(Arrays.asList(array));
	}

	/** "[a, b]" for the elements, "null" for a null array. */
	public static String toString(Object[] array) {
		return Arrays.toString(array);
	}
}
