package com.renrilin.utils;

import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.perm.C42PermissionSync;
import com.renrilin.perm.C42Scope;
import com.renrilin.utils.option.Option;
import com.renrilin.utils.option.Some;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.math.RandomUtils;

/**
 * @category Utilities
 */
@SuppressWarnings( { "unchecked" })
public class LangUtils {
	// Wrapping in .* lets matches() act as a "contains" test on the whole string.
	private static final Pattern WHITESPACE = Pattern.compile(".*\\s.*");

	private static final Pattern SLASHES = Pattern.compile(".*[\\/\\\\].*");

	// matches() requires the whole string to be digits, so "", "-5" and "1.0" are not numeric.
	private static final Pattern NUMERIC = Pattern.compile("\\d+");

	/**
	 * Prevent instantiation
	 */
	private LangUtils() {
	}

	/**
	 * Returns true if id is not null and id > 0
	 */
	public static boolean hasKey(Integer id) {
		// Zero and negative ids count as having no key.
		return (id != null && id.intValue() > 0);
	}

	/**
	 * Returns true iff str is not null and str.trim() is not empty
	 */
	public static boolean hasValue(String str) {
		// Whitespace-only strings have length 0 after trim, so they count as having no value.
		return length(str) > 0;
	}

	/**
	 * Returns true if option is not null, option.get() is not null and if the value is a string, the string
	 * {@link #hasValue}.
	 * @param option
	 */
	public static boolean hasValue(Option option) {
		// Only a Some carrying a non-null value passes. String values must also be non-blank.
		boolean valid = (option instanceof Some && option.get() != null);
		if (valid) {
			Object value = (Object) option.get();
			if (value instanceof String) {
				valid = hasValue((String) value);
			}
		}
		return valid;
	}

	public static int length(String str) {
		return (str != null) ? str.trim().length() : 0;
	}

	public static boolean isNumeric(String str) {
		return str == null ? false : NUMERIC.matcher(str).matches();
	}

	public static String getClassShortName(Class<?> cls) {
		String shortName = cls.getName();

		// Only the package is stripped, so a nested class keeps its outer name, as in Outer$Inner.
		int index = shortName.lastIndexOf('.');
		if (index >= 0) {
			shortName = shortName.substring(index + 1);
		}

		return shortName;
	}

	public static C42Scope.Scope getScope(Object o) {
		// With no annotation the scope is BOTH. o may be a Class or an instance, and a null o
		// throws NullPointerException.
		C42Scope.Scope scope = C42Scope.Scope.BOTH;
		Class cls;
		if (o instanceof Class) {
			cls = (Class) o;
		} else {
			cls = o.getClass();
		}

		if (cls.isAnnotationPresent(C42Scope.class)) {
			C42Scope annotation = (C42Scope) cls.getAnnotation(C42Scope.class);
			scope = annotation.value();
		}
		return scope;
	}

	public static C42PermissionSync.Destination getSync(Object o) {
		// With no annotation the destination is FULL.
		C42PermissionSync.Destination destination = C42PermissionSync.Destination.FULL;
		Class cls;
		if (o instanceof Class) {
			cls = (Class) o;
		} else {
			cls = o.getClass();
		}

		if (cls.isAnnotationPresent(C42PermissionSync.class)) {
			C42PermissionSync annotation = (C42PermissionSync) cls.getAnnotation(C42PermissionSync.class);
			destination = annotation.value();
		}
		return destination;
	}

	public static String getSyncSubstitute(Object o) {
		// null is returned when the class has no C42PermissionSync annotation.
		String substitution = null;
		Class cls;
		if (o instanceof Class) {
			cls = (Class) o;
		} else {
			cls = o.getClass();
		}

		if (cls.isAnnotationPresent(C42PermissionSync.class)) {
			C42PermissionSync annotation = (C42PermissionSync) cls.getAnnotation(C42PermissionSync.class);
			substitution = annotation.substitution();
		}
		return substitution;
	}

	/**
	 * Uses the system property convention to get a factory and instantiate the factory of the given factoryInterface.
	 * <p>
	 * The system-property key is determined by the package (with a leading "com.renrilin" replaced by "c42") +
	 * ".factory" suffix. The value is expected to be the name of the fully-qualified class name to create and return.
	 * <p>
	 * For example, if the factoryInterface "com.renrilin.index.X" is passed in, then the system-property name will be
	 * "c42.index.factory". If a system property of that name exists, then its value will be used as the class type to
	 * instantiate. If there is no system property with that name, the given defaultFactory class will be instantiated.
	 * <p>
	 * 
	 * @param factoryInterface
	 * @param defaultFactory
	 * @return
	 */
	public static Object getFactory(Class<?> factoryInterface, String defaultFactory) {
		String factoryName = null;
		try {
			String packageName = factoryInterface.getPackage().getName();
			// Example: package com.renrilin.index gives the key c42.index.factory. Other packages
			// keep their full name.
			String key = packageName.replaceAll("^com\\.code42", "c42") + ".factory";
			factoryName = SystemProperties.getOptional(key, defaultFactory);
			if (factoryName == null) {
				throw new Exception("No factory defined.");
			}
			Class<?> cls = Class.forName(factoryName);
			// Class.newInstance needs an accessible no-argument constructor. Any failure here,
			// including a missing factory, is rethrown as DebugRuntimeException.
			return cls.newInstance();
		} catch (Exception e) {
			throw new DebugRuntimeException("Unable to instantiate, " + e.getMessage(), "factoryInterface="
					+ getClassShortName(factoryInterface), "factoryName=" + factoryName);
		}
	}

	/**
	 * Registers the Class for the given interfacee. This is used to set the system property key to be interfacee and the
	 * value to be impl, so that calls to getImpl(Class) will find it.
	 * <p>
	 * 
	 * @param interfacee
	 *        the interface
	 * @param impl
	 *        the class that will serve that api.
	 * @see #getImpl(Class)
	 */
	public static void registerImpl(Class<?> interfacee, Class<?> impl) {
		// Example: com.renrilin.foo.Bar becomes the key c42.foo.Bar. Names outside com.renrilin are
		// stored unchanged.
		String formBuilderKey = interfacee.getName().replaceAll("^com\\.code42", "c42");
		System.setProperty(formBuilderKey, impl.getName());
	}

	public static Object getImpl(Class<?> interfacee) {
		return getImpl(interfacee, null);
	}

	/**
	 * Uses the system property convention to get the name of the impl class and instantiates the class by calling
	 * Class.newInstance on it.
	 * <p>
	 * The system-property key is the fully-qualified interface name; if no such property exists, the name with a
	 * leading "com.renrilin" replaced by "c42" is tried. The value is expected to be the name of the fully-qualified class
	 * name to create and return.
	 * <p>
	 * For example, if the interface "com.renrilin.index.X" is passed in, then the system-property names
	 * "com.renrilin.index.X" and "c42.index.X" are checked. If neither exists, the given defaultImplName class will be
	 * instantiated.
	 * <p>
	 * 
	 * @param interfacee
	 * @param defaultImplName
	 * @return
	 */
	public static Object getImpl(Class<?> interfacee, String defaultImplName) {
		Class<?> implClass = getImplClass(interfacee.getName(), defaultImplName);
		try {
			// getImplClass throws its own DebugRuntimeException outside this try. Only
			// instantiation failures are wrapped here.
			return implClass.newInstance();
		} catch (Exception e) {
			throw new DebugRuntimeException("Unable to instantiate, " + e.getMessage(),
					"interface=" + interfacee, "defaultImplName=" + defaultImplName,
					"implName=" + implClass.getName());
		}
	}

	/**
	 * Gets the implementation class for the given interface. See {@link #getImpl(Class, String)} for details on how the
	 * default class is configured.
	 */
	public static Class<?> getImplClass(Class<?> interfacee, Class<?> defaultClass) {
		String interfaceName = interfacee.getName();
		return getImplClass(interfaceName, defaultClass.getName());
	}

	/**
	 * Returns the class for a given string propertyName and a default class name.
	 * <p>
	 * See {@link #getImpl(Class, String)} for details on how the default class is configured.
	 */
	public static Class<?> getImplClass(String propertyName, String defaultClassname) {
		String implClassName = null;
		try {
			// The fully-qualified name is tried first, so a property set under it wins over the
			// "c42" form that registerImpl writes. The default applies only when both lookups
			// miss.
			implClassName = SystemProperties.getOptional(propertyName);
			if (implClassName == null) {
				String newPropertyName = propertyName.replaceAll("^com\\.code42", "c42");
				implClassName = SystemProperties.getOptional(newPropertyName, defaultClassname);
			}
			if (implClassName == null) {
				throw new Exception("No implementation class defined. Error- a default should have been provided.");
			}
			return Class.forName(implClassName);
		} catch (Throwable t) {
			throw new DebugRuntimeException("Unable to find implementation class, " + t.getMessage(),
					"propertyName=" + propertyName, "defaultClassname=" + defaultClassname, "implClassname="
							+ implClassName);
		}
	}

	public static void copyInputStream(InputStream in, OutputStream out) throws IOException {
		if (in == null || out == null) {
			return;
		}

		byte[] buffer = new byte[1024];
		int len;

		// read returns -1 only at end of stream. Both streams are closed only after a full copy.
		// Null streams are a no-op and nothing is closed.
		while ((len = in.read(buffer)) >= 0) {
			out.write(buffer, 0, len);
		}
		in.close();
		out.close();
	}

	/**
	 * Returns a string representation of the MatchResult mr. Useful for debugging.
	 */
	public static String toString(MatchResult mr) {
		StringBuilder str = new StringBuilder("MatchResult[");
		str.append("groupCount=").append(mr.groupCount());
		// Group 0 is the whole match, so the loop runs to groupCount inclusive. mr must hold a
		// successful match, or group(i) throws.
		for (int i = 0; i <= mr.groupCount(); i++) {
			str.append(", group(").append(i).append(")='").append(mr.group(i)).append("'");
		}
		return str.toString();
	}

	/**
	 * Like Map.toString, formatted as "[ key=value, ... ]".
	 * 
	 * @param map
	 * @return
	 */
	public static String toString(Map map) {
		return mapToString(map, "[ ", "=", ", ", " ]");
	}

	/**
	 * Like Map.toString, formatted as "[ key=value, ... ]".
	 * 
	 * @param map
	 * @return
	 */
	public static String mapToString(Map map) {
		return mapToString(map, "[ ", "=", ", ", " ]");
	}

	/**
	 * Like Map.toString, but allows the use of separators and prefixes and suffixes.
	 * 
	 * @param map
	 * @return
	 * @see #mapToString(java.util.Map,String,String,String,String)
	 */
	public static String toString(Map map, String prefix, String nameValueSeparator, String pairSeparator, String suffix) {
		return mapToString(map, prefix, nameValueSeparator, pairSeparator, suffix);
	}

	/**
	 * Like Map.toString, but allows the use of separators and prefixes and suffixes.
	 * 
	 * @param map
	 * @return
	 */
	public static String mapToString(Map map, String prefix, String nameValueSeparator, String pairSeparator, String suffix) {
		// Pairs follow the map's iteration order. An empty map gives prefix plus suffix, "[  ]"
		// for the default form.
		StringBuilder buf = new StringBuilder(prefix);
		Iterator iter = map.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry entry = (Map.Entry) iter.next();
			buf.append(String.valueOf(entry.getKey()));
			buf.append(nameValueSeparator);
			buf.append(String.valueOf(entry.getValue()));
			if (iter.hasNext()) {
				buf.append(pairSeparator);
			}
		}
		buf.append(suffix);
		return buf.toString();
	}

	/**
	 * Converts a collection of Integers to an integer array.
	 * 
	 * @param integers
	 * @return an integer array
	 */
	public static int[] listOfIntegersToIntArray(Collection<Integer> integers) {
		int[] ints = null;
		if (integers == null) {
			ints = null;
		} else {
			ints = new int[integers.size()];
			int i = 0;
			// A null element throws NullPointerException on unboxing.
			for (Integer integer : integers) {
				ints[i] = integer.intValue();
				i++;
			}
		}
		return ints;
	}

	/**
	 * Converts a list of Longs to an long array.
	 * 
	 * @param longs
	 * @return an long array
	 */
	public static long[] listOfLongsToLongArray(List<Long> longs) {
		long longArray[] = null;
		if (longs == null) {
			longArray = null;
		} else {
			longArray = new long[longs.size()];
			for (int i = 0; i < longArray.length; i++) {
				// A null element throws NullPointerException on unboxing.
				longArray[i] = longs.get(i).longValue();
			}
		}
		return longArray;
	}

	/**
	 * Returns true iff c is not null and not empty.
	 */
	public static boolean hasElements(Collection<?> c) {
		return (c != null && !c.isEmpty());
	}

	/**
	 * Returns true iff c is not null and not empty.
	 */
	public static boolean hasElements(Map<?, ?> c) {
		return (c != null && !c.isEmpty());
	}

	/**
	 * Returns a toString of the collection delimited by commas.
	 */
	public static String toString(Collection<?> c) {
		return toString(c, ",");
	}

	public static String toStringSingleQuoted(Collection<?> c) {
		// Example: [a, b] gives 'a','b'.
		return toString(c, "", ",", "", "'", "'");
	}

	/**
	 * Turn a collection into a string with the items joined by separator, without surrounding brackets.
	 */
	public static String toString(Collection<?> c, String separator) {
		return toString(c, "", separator, "");
	}

	/**
	 * Turn a collection into a string with the items joined by separator, without surrounding brackets, printing at
	 * most maxValues items.
	 */
	public static String toString(Collection<?> c, String separator, int maxValues) {
		return toString(c, "", separator, "", "", "", maxValues);
	}

	public static String toString(Collection<?> c, String prefix, String separator, String suffix) {
		return toString(c, prefix, separator, suffix, "", "");
	}

	public static String toString(Collection<?> c, String prefix, String separator, String suffix, String itemPrefix,
			String itemSuffix) {
		return toString(c, prefix, separator, suffix, itemPrefix, itemSuffix, -1);
	}

	// A null collection gives null, and an empty one gives "" with no prefix or suffix. Prefix and
	// suffix are added only when they are not blank, while itemPrefix and itemSuffix are always
	// added. maxValues <= 0 means no limit.
	public static String toString(Collection<?> c, String prefix, String separator, String suffix, String itemPrefix,
			String itemSuffix, int maxValues) {
		if (c == null) {
			return null;
		}
		if (c.isEmpty()) {
			return "";
		}

		StringBuilder str = new StringBuilder();
		if (hasValue(prefix)) {
			str.append(prefix);
		}

		int i = 0;
		Iterator<?> iter = c.iterator();
		while (iter.hasNext()) {
			// i counts the items already written. For example, [a,b,c,d] with "," and maxValues 2
			// gives "a,b,... (2 more)", with the separator left before the marker.
			if (maxValues > 0 && i++ >= maxValues) {
				str.append("... (").append(c.size() - maxValues).append(" more)");
				break;
			} else {
				Object o = iter.next();
				str.append(itemPrefix).append(String.valueOf(o)).append(itemSuffix);
				if (iter.hasNext()) {
					str.append(separator);
				}
			}
		}

		if (hasValue(suffix)) {
			str.append(suffix);
		}

		return str.toString();
	}

	/**
	 * splits a comma-delimited string into values and appends them to a collection.
	 * 
	 * @param str
	 * @param c
	 * @return
	 */
	public static Collection<String> toCollection(String str, Collection<String> c) {
		if (hasValue(str)) {
			// Blank parts are dropped, but kept parts are not trimmed: "a, b" adds "a" and " b". c
			// must be non-null whenever str has a value, and the same c is returned.
			String[] split = str.split("[,]");
			for (String s : split) {
				if (hasValue(s)) {
					c.add(s);
				}
			}
		}
		return c;
	}

	public static Collection toCollection(Object[] objects) {
		if (objects == null) {
			// The returned empty list cannot be modified.
			return Collections.EMPTY_LIST;
		} else {
			Collection collection = new ArrayList(objects.length);
			for (Object object : objects) {
				collection.add(object);
			}
			return collection;
		}
	}

	/**
	 * Turns a delimited collection string into a list.
	 */
	public static List<String> toList(String str) {
		List<String> c = new ArrayList<String>();
		toCollection(str, c);
		return c;
	}

	/**
	 * Get a set of names of the enumerated values in the EnumSet of some enumerated type.
	 */
	public static Set<String> toStringSet(Set<? extends Enum> enumSet) {
		// LinkedHashSet keeps the input's iteration order, which is declaration order for an
		// EnumSet.
		Set<String> s = new LinkedHashSet<String>();
		for (Enum<?> e : enumSet) {
			s.add(e.name());
		}
		return s;
	}

	public static boolean isUrl(String str) {
		return (str != null && (str.startsWith("http://") || str.startsWith("https://") || str.startsWith("ftp://")));
	}

	/**
	 * Find the length of the longest word in a string; useful for when a word is longer than fits in a single line, so
	 * that we might know exactly how much room we need to print it.
	 */
	public static int findLongestWord(String text) {
		return findLongestWord(text, "\\s");
	}

	public static int findLongestWord(String text, String regex) {
		int longest = 0;
		if (text != null) {
			// Consecutive whitespace yields empty tokens, which never raise the maximum.
			String[] tokens = text.split(regex);
			for (String element : tokens) {
				if (element.length() > longest) {
					longest = element.length();
				}
			}
		}
		return longest;
	}

	public static String nullCheck(String value, String defaultValue) {
		// A non-null value, even an empty one, is returned as is. "" is used only when both
		// arguments are null.
		if (value == null) {
			if (defaultValue != null) {
				value = defaultValue;
			} else {
				value = "";
			}
		}
		return (value);
	}

	public static String toString(int[] a) {
		if (a == null) {
			return null;
		}

		StringBuilder buf = new StringBuilder("[");
		for (int element : a) {
			buf.append(element).append(", ");
		}
		// Drops the trailing ", ". An empty array leaves just "[" (length 1 < 2), so nothing is
		// stripped and the result is "[]".
		stripLast(buf, 2);
		buf.append("]");
		return buf.toString();
	}

	public static String toString(long[] a) {
		if (a == null) {
			return null;
		}

		StringBuilder buf = new StringBuilder("[");
		for (long element : a) {
			buf.append(element).append(", ");
		}
		stripLast(buf, 2);
		buf.append("]");
		return buf.toString();
	}

	/**
	 * Converts an array of strings into the string format: [value1, value2, value3] or returns null if strArray is null.
	 * 
	 * @param strArray
	 *        array of strings to convert
	 * @return the string
	 */
	public static String toString(String[] strArray) {
		// An empty array gives "", not "[]", because the collection toString returns "" for an
		// empty collection. Null elements print as "null".
		return strArray == null ? null : toString(Arrays.asList(strArray), "[", ", ", "]");
	}

	/**
	 * Converts an array of strings into the given format, as specified by prefix, separator, and suffix, or null if
	 * strArray is null.
	 * 
	 * @param strArray
	 *        array of strings to convert
	 * @param prefix
	 *        string to start the string with
	 * @param separator
	 *        string to place between tokens in the string
	 * @param suffix
	 *        end the convert string
	 * @return the string
	 */
	public static String toString(String[] strArray, String prefix, String separator, String suffix) {
		if (strArray == null) {
			return null;
		}

		List<String> strList = Arrays.asList(strArray);
		return toString(strList, prefix, separator, suffix);
	}

	public static String toString(double[] a) {
		if (a == null) {
			return null;
		}

		StringBuilder buf = new StringBuilder("[");
		for (double element : a) {
			buf.append(element).append(", ");
		}
		stripLast(buf, 2);
		buf.append("]");
		return buf.toString();
	}

	private static void stripLast(StringBuilder buf, int numToStrip) {
		int len = buf.length();
		if (len >= numToStrip) {
			buf.replace(len - numToStrip, len, "");
		}
	}

	/**
	 * Returns the stack trace of the given throwable as a string.
	 * @param t
	 *        throwable
	 * @return the stack trace as a single string.
	 */
	public static String dumpStack(Throwable t) {
		ByteArrayOutputStream baOut = new ByteArrayOutputStream(1024);
		PrintStream ps = new PrintStream(baOut);
		t.printStackTrace(ps);
		ps.flush();
		ps.close();
		return baOut.toString();
	}

	/**
	 * Treat everything within " as one token. eg Foo "/Bar/Baz Mungus" "/Foo//d3" /bozerk/dude Will come out as: Foo
	 * /Bar/Baz Mungus /Foo//d3 /bozerk/dude
	 * @param line
	 *        to split.
	 * @param DELIM
	 *        delimiter character.
	 * @return string array of commands delimited by " and DELIM.
	 */
	public static String[] split(String line, char DELIM) {
		return split(line, "" + DELIM);
	}

	// Splits on DELIM but keeps a double-quoted run as one token, with the quotes removed.
	// StringTokenizer collapses runs of delimiters, so inside a quoted token each run comes back
	// as one full DELIM string. Each token is trimmed. Only a leading and a trailing quote are
	// special. If a quote is never closed, nothing from the opening quote onward is returned. A
	// null line gives null.
	public static String[] split(String line, String DELIM) {
		ArrayList<String> cmds = new ArrayList<String>();
		if (line == null) {
			return null;
		}

		StringTokenizer tokenizer = new StringTokenizer(line, DELIM);
		String combine = null;
		while (tokenizer.hasMoreTokens()) {
			String token = tokenizer.nextToken().trim();
			if (combine == null) {
				if (token.startsWith("\"")) {
					combine = token.substring(1);
				}
			} else {
				combine = combine + DELIM + token;
			}

			// A token that both opens and closes, like "abc", ends here at once and yields abc.
			if (combine != null && combine.endsWith("\"")) {
				token = combine.substring(0, combine.length() - 1);
				combine = null;
			}

			if (combine == null) {
				cmds.add(token);
			}
		}
		return cmds.toArray(new String[cmds.size()]);

	}

	/**
	 * Joins the strings of the collection with the given separator.
	 * 
	 * @param c
	 * @param separator
	 * @return
	 */
	public static String join(Collection<String> c, String separator) {
		return toString(c, separator);
	}

	/**
	 * Splits on commas, semicolons and colons, trimming each part.
	 * @param src
	 *        String to split.
	 * @return list of parts.
	 */
	public static List<String> split(String src) {
		if (src == null) {
			// Collections.EMPTY_LIST cannot be modified by the caller.
			return Collections.EMPTY_LIST;
		}

		// String.split drops trailing empty parts but keeps inner ones: "a,,b" gives [a, "", b].
		// The result is a mutable copy, unlike the empty list returned for null.
		String[] components = src.split("[\\,\\;\\:]");
		for (int i = 0; i < components.length; i++) {
			components[i] = components[i].trim();
		}
		return new ArrayList<String>(Arrays.asList(components));
	}

	/**
	 * basic string utility to count instance of a substring in a string.
	 * @param original
	 *        string to be searched.
	 * @param delim
	 *        string searched for.
	 * @return the number of times delim occurs in original.
	 */
	public static int count(String original, String delim) {
		int count = 0;
		// Counts non-overlapping occurrences, for example "aaaa" with "aa" gives 2. A blank
		// original or delim gives 0.
		if (hasValue(original) && hasValue(delim)) {
			int i = original.indexOf(delim);
			while (i >= 0 && i < original.length()) {
				count++;
				i += delim.length();
				i = original.indexOf(delim, i);
			}
		}
		return count;
	}

	public static boolean hasElements(Object[] array) {
		return (array != null && array.length > 0);
	}

	/**
	 * c1 and c2 must both be of the same type.
	 * @param c1
	 * @param c2
	 * @param nullsHigh
	 * @return -1 if (c1 < c2) 0 if (c1 == c2) +1 if (c1 > c2)
	 */
	public static int compare(Comparable c1, Comparable c2, boolean nullsHigh) {
		int result = 1;
		if (c1 == null) {
			if (c2 == null) {
				// both null, they're equal
				result = 0;
			} else {
				// c1 null, c2 not null.
				result = nullsHigh ? 1 : -1;
			}
		} else {
			if (c2 == null) {
				// c2 is null, c1 is not null
				result = nullsHigh ? -1 : 1;
			} else {
				// neither is null.
				result = c1.compareTo(c2);
			}
		}
		return result;
	}

	/**
	 * @return 0 if eq, -1 if lvalue is less than rvalue, +1 if gt
	 */
	public static int compare(int v1, int v2) {
		// Uses comparisons rather than v1 - v2, which would overflow for values such as
		// Integer.MIN_VALUE and 1 and give the wrong sign.
		return (v1 < v2 ? -1 : (v1 == v2 ? 0 : +1));
	}

	public static int compare(long v1, long v2) {
		return (v1 < v2 ? -1 : (v1 == v2 ? 0 : +1));
	}

	public static int compare(boolean v1, boolean v2) {
		return (v1 == v2) ? 0 : (v1 ? +1 : -1);
	}

	/**
	 * Is lvalue after rvalue in time?
	 * @param lvalue
	 *        to compare with
	 * @param rvalue
	 *        to compare to
	 * @param nullsAreBefore
	 *        treat nulls as if they came before
	 * @return true if the date lvalue occurs after the date rvalue.
	 */

	public static boolean after(Date lvalue, Date rvalue, boolean nullsAreBefore) {
		boolean result = false;
		// Two null dates give false. With nullsAreBefore, a non-null lvalue is after a null
		// rvalue, and a null lvalue is never after.
		if (lvalue != null || rvalue != null) {
			if (lvalue == null && rvalue != null) {
				result = (nullsAreBefore) ? false : true;
			} else {
				if (lvalue != null && rvalue == null) {
					result = (nullsAreBefore) ? true : false;
				} else {
					result = lvalue.compareTo(rvalue) > 0;
				}
			}
		}
		return result;
	}

	/**
	 * For two booleans, returns 1 if b1 is 'true' and b2 is 'false' 0 if both booleans are both 'true' or both 'false'
	 * -1 if b1 is 'false' and b2 is 'true'
	 * 
	 * <p/>
	 * If trueToEnd is true, then the true values order to the ugly end of the order.
	 * 
	 * If trueToEnd is false, then the false values order to the ugly end of the order.
	 * 
	 * @param b1
	 * @param b2
	 * @param trueToEnd
	 * @return the integer difference between the two booleans
	 */
	public static int compare(boolean b1, boolean b2, boolean trueToEnd) {
		int rvalue;
		if (b1 == b2) {
			rvalue = 0;
		} else {
			rvalue = -1;
			if (b1) {
				rvalue = 1;
			}
			// With trueToEnd, true sorts after false in ascending order. Otherwise the sign is
			// flipped so false sorts last.
			if (!trueToEnd) {
				rvalue *= -1;
			}
		}
		return rvalue;
	}

	/**
	 * If o1 and o2 are both null, or if o1 equals o2, returns true. Otherwise, returns false.
	 * 
	 * @param o1
	 * @param o2
	 * @return
	 */
	public static boolean equals(Object o1, Object o2) {
		boolean equal = false;
		if (o1 == null) {
			if (o2 == null) {
				equal = true;
			}
		} else if (o2 != null) {
			equal = o1.equals(o2);
		}
		return equal;
	}

	/**
	 * Returns a new list holding the elements of list from start to the end.
	 */
	public static <T> List<T> slice(List<T> list, int start) {
		// end beyond the list is clamped to its size. A negative start or an end before start
		// makes subList throw.
		return (start >= list.size()) ? new ArrayList<T>(0) : slice(list, start, list.size());
	}

	/**
	 * Returns a new list holding the elements of list from start to end.
	 * 
	 * @param list
	 * @param start
	 * @param end
	 *        is __not__ inclusive
	 */
	public static <T> List<T> slice(List<T> list, int start, int end) {
		if (start >= list.size()) {
			return new ArrayList<T>(0);
		} else {
			int min = Math.min(end, list.size());
			return (new ArrayList<T>(list.subList(start, min)));
		}
	}

	/**
	 * Like Perl or Python 'in'.
	 * @param searchTerm
	 *        term.
	 * @param ints
	 *        list to search.
	 * @return true iff searchTerm is one of the things in ints.
	 */
	public static boolean in(int searchTerm, int... ints) {
		for (int i = 0; i < ints.length; i++) {
			int element = ints[i];
			if (searchTerm == element) {
				return true;
			}
		}
		return false;
	}

	public static boolean in(int searchTerm, Collection<Integer> ints) {
		// A null element throws NullPointerException when copied into the int array.
		Integer[] integerArray = ints.toArray(new Integer[0]);
		int[] intArray = new int[ints.size()];
		for (int i = 0; i < integerArray.length; i++) {
			intArray[i] = integerArray[i];
		}
		return in(searchTerm, intArray);
	}

	public static boolean in(long searchTerm, long[] longs) {
		for (int i = 0; i < longs.length; i++) {
			long element = longs[i];
			if (searchTerm == element) {
				return true;
			}
		}
		return false;
	}

	public static String removeTrailingDigits(String src) {
		// Removes the final run of digits: "abc123" gives "abc" and "123" gives "".
		return ((src.matches(".*\\d+")) ? src.replaceAll("\\d+$", "") : src);
	}

	/**
	 * Like Perl or Python 'in'.
	 * @param searchTerm
	 *        term.
	 * @param enums
	 *        list to search.
	 * @return true iff searchTerm is one of the things in strings.
	 */
	public static boolean in(String searchTerm, Enum[] enums) {
		String[] strings = new String[enums.length];
		for (int i = 0; i < enums.length; i++) {
			strings[i] = enums[i].name();
		}
		// Enum names are matched case-insensitively against searchTerm.
		return in(searchTerm, strings);
	}

	public static final boolean in(Enum search, Enum[] enums) {
		boolean found = false;
		if (search != null && enums.length > 0) {
			for (Enum e : enums) {
				// Identity comparison is exact for enum constants. A null search gives false.
				if (e == search) {
					found = true;
					break;
				}
			}
		}
		return found;
	}

	public static final boolean in(Enum search, EnumSet enums) {
		// EnumSet.contains returns false for null.
		return enums.contains(search);
	}

	/**
	 * Like Perl or Python 'in'.
	 * @param searchTerm
	 *        term.
	 * @param strings
	 *        list to search.
	 * @return true iff searchTerm is one of the things in strings.
	 */
	public static boolean in(String searchTerm, String... strings) {
		boolean result = false;
		if (strings == null || strings.length == 0) {
			result = false;
		} else {
			for (String element : strings) {
				// A null searchTerm matches a null element. Non-null strings are compared
				// case-insensitively.
				if (element == null && searchTerm == null) {
					result = true;
					break;
				}
				if (element != null && element.equalsIgnoreCase(searchTerm)) {
					result = true;
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Like Perl or Python 'in'.
	 * 
	 * @param searchTerms
	 *        a list of search terms.
	 * @param strings
	 *        a collection of strings that we search for the terms.
	 * @return true iff some searchTerm is one of the things in strings.
	 */
	public static boolean in(String[] searchTerms, String... strings) {
		boolean found = false;
		for (String string : searchTerms) {
			if (in(string, strings)) {
				found = true;
				break;
			}
		}
		return found;
	}

	public static String[] getEnumNames(Enum... enums) {
		String[] names = new String[enums.length];
		for (int i = 0; i < enums.length; i++) {
			names[i] = enums[i].name();
		}
		return names;
	}

	/**
	 * Returns true iff the String contains whitespace.
	 */
	public static boolean hasWhitespace(String src) {
		boolean result = false;
		if (src != null) {
			if (WHITESPACE.matcher(src).matches()) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * Returns true iff the String contains forward or backward slashes.
	 */
	public static boolean hasSlashes(String src) {
		boolean result = false;
		if (src != null) {
			if (SLASHES.matcher(src).matches()) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * This is like String.replaceFirst, except it does not allow the replacement value to contain any regular
	 * expression.
	 * <p>
	 * replaceFirst can inadvertantly cause IndexOutOfBoundsException if the replacement value contains special
	 * characters (like $). It treats these special characters as though it were working with regular expressions. In
	 * this method, the delimiter is matched literally and the replacement is quoted.
	 * <p>
	 * 
	 * @param original
	 * @param delimiter
	 * @param replacement
	 * @return the replaced
	 */
	public static String replaceFirst(String original, String delimiter, String replacement) {
		// LITERAL makes regex characters in delimiter plain text, and quoteReplacement escapes $
		// and \. With both, no input is read as regex syntax.
		String safeReplacement = Matcher.quoteReplacement(replacement);
		Pattern pattern = Pattern.compile(delimiter, Pattern.LITERAL);
		Matcher matcher = pattern.matcher(original);
		String replaced = matcher.replaceFirst(safeReplacement);
		return replaced;
	}

	/**
	 * @param original
	 * @param regex
	 * @return
	 */
	public static String replaceAllIgnoreCase(String original, String regex, String replacement) {
		// Unlike replaceFirst above, regex is a real pattern here and $n in replacement refers to
		// groups.
		return Pattern.compile(regex, Pattern.CASE_INSENSITIVE).matcher(original).replaceAll(replacement);
	}

	/**
	 * @param s
	 * @return String -> Boolean if the string is null or empty, returns null.
	 */
	public static Boolean booleanValueOf(String s) {
		// A blank string gives null. Otherwise only "true" in any case gives true, and
		// Boolean.valueOf does not trim, so " true" is false.
		return !hasValue(s) ? null : Boolean.valueOf(s);
	}

	/**
	 * @param s
	 * @return String -> Long object -> null if the string is malformed
	 */
	public static Long longValueOf(String s) {
		Long tmp = null;
		try {
			// Long.valueOf throws NumberFormatException for null too, so null or malformed input,
			// including surrounding spaces, gives null.
			tmp = Long.valueOf(s);
		} catch (NumberFormatException e) {
		}
		return tmp;
	}

	/**
	 * @param s
	 * @return String -> Integer object -> null if the string is malformed
	 */
	public static Integer integerValueOf(String s) {
		Integer tmp = null;
		try {
			tmp = Integer.valueOf(s);
		} catch (NumberFormatException e) {
		}
		return tmp;
	}

	/**
	 * @param values
	 * @return the first non-null value, or null if all are null.
	 */
	public static <T> T coalesce(T... values) {
		for (T value : values) {
			if (value != null) {
				return value;
			}
		}
		return null;
	}

	/**
	 * Returns the first value from the given values that is not null
	 * @param values
	 * @return
	 */
	public static String coalesceStrings(String... values) {
		for (String s : values) {
			if (s != null ) {
				return s;
			}
		}
		return null;
	}

	/**
	 * @param values
	 * @return the first non-null value, or null if all are null.
	 */
	public static Integer coalesceIntegers(Integer... values) {
		for (Integer i : values) {
			if (i != null) {
				return i;
			}
		}
		return null;
	}

	/**
	 * @param values
	 * @return the first non-null value, or null if all are null.
	 */
	public static Long coalesceLongs(Long... values) {
		for (Long i : values) {
			if (i != null) {
				return i;
			}
		}
		return null;
	}

	/**
	 * @param ipAddress
	 *        the string to check.
	 * @return true iff ipAddress is a valid IPv4 address.
	 */
	public static boolean isValidIPAddress(String ipAddress) {
		boolean valid = false;

		if (ipAddress != null) {
			// Exactly four dot-separated parts are required, each parsing as an int from 0 to 255.
			String[] octets = ipAddress.split("\\.");
			if (octets.length == 4) {
				valid = true;
				for (String octet : octets) {
					try {
						int value = Integer.parseInt(octet);
						if (value < 0 || value > 255) {
							valid = false;
							break;
						}
					} catch (NumberFormatException e) {
						valid = false;
						break;
					}
				}
			}
		}

		return valid;
	}

	public static void sleep(long millis) {
		try {
			// An interruption ends the sleep early and the method returns normally. The thread's
			// interrupt status is left cleared.
			Thread.sleep(millis);
		} catch (InterruptedException e) {
		}
	}

	public static double boundMax(double value, double max) {
		// A NaN value fails every comparison and is returned unchanged.
		return value > max ? max : value;
	}

	public static double boundMin(double value, double min) {
		return value < min ? min : value;
	}

	public static boolean truthy(String s) {
		boolean result;
		if (s == null) {
			result = false;
		} else {
			// "on", "yes" and "true" in any case count as true. There is no trimming.
			String lower = s.toLowerCase();
			if (lower.equals("on") || lower.equals("yes")) {
				result = true;
			} else {
				result = Boolean.parseBoolean(lower);
			}
		}
		return result;
	}

	public static double boundValue(double value, double min, double max) {
		// min is applied first and max second, so when min > max the result is max. Example:
		// boundValue(5, 10, 3) is 3.
		return boundMax(boundMin(value, min), max);
	}

	public static int boundMax(int value, int max) {
		return value > max ? max : value;
	}

	public static int boundMin(int value, int min) {
		return value < min ? min : value;
	}

	public static int boundValue(int value, int min, int max) {
		return boundMax(boundMin(value, min), max);
	}

	/**
	 * Select a random element from a list.
	 * <p>
	 * Safely handles a null or empty list; it returns null in this case.
	 * <p>
	 * 
	 * @param src
	 *        list to take an element of the list from.
	 * @return The item from the list at the randomly chosen position; null if the list is null, or empty.
	 */
	public static <T> T selectFromList(List<T> src) {
		T random = null;
		if (src != null && !src.isEmpty()) {
			// nextInt(n) returns a value from 0 to n-1, so any index is valid.
			random = src.get(RandomUtils.nextInt(src.size()));
		}
		return random;
	}

}
