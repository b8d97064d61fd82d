/*
 * Static helpers that build Properties from command-line arguments and convert between Properties
 * and a "key=value&key=value" string.
 */
package com.renrilin.utils;

import java.util.Properties;

public class AppUtil {

    private AppUtil() {}

    /**
     * Conveniance to build Propertys object from command line String array.
     * 
     * @param args
     * @return
     */
    public static Properties getCommandLineProperties(String[] args) {
        Properties props = new Properties();
        for (String arg : args) {
            // An argument is used only if it has an '=' after its first character; for example,
            // "=x" is skipped.
            if (LangUtils.hasValue(arg) && arg.indexOf('=') > 0) {
                // Surrounding double quotes are stripped, so "\"port=80\"" becomes port=80.
                if (arg.startsWith("\"") && arg.endsWith("\"")) arg = arg.substring(1, arg.length() - 1);
                // The split is at the first '=', so "a=b=c" gives key a and value "b=c".
                int equalsIndex = arg.indexOf('=');
                String key = arg.substring(0, equalsIndex);
                String value = arg.substring(equalsIndex + 1);
                // Pairs whose key or value fails hasValue are dropped; the rest are stored
                // trimmed.
                if (LangUtils.hasValue(key) && LangUtils.hasValue(value)) props.put(key.trim(), value.trim());
            }
        }
        return props;
    }

    /**
     * Converts a Properties object to a String in "key=value&key=value..." format.
     * 
     * @param properties
     * @return the flattened String, or null if properties is null
     */
    public static String toString(Properties properties) {
        if (properties == null)
            return null;
        StringBuffer out = new StringBuffer();
        for (Object element : properties.keySet()) {
            String key = (String)element;
            String value = properties.getProperty(key);
            // Entries whose value fails hasValue are left out, and pair order follows keySet
            // iteration.
            if (LangUtils.hasValue(value)) {
                if (out.length() > 0)
                    out.append("&");
                out.append(key).append("=").append(value);
            }
        }
        return out.toString();
    }

    /**
     * Converts a String in "key=value&key=value..." format to a Properties object.
     * 
     * @param flat
     * @return
     */
    public static Properties fromString(String flat) {
        Properties props = new Properties();
        if (LangUtils.hasValue(flat)) {
            String[] pairs = flat.split("[&]");
            for (String pair : pairs) {
                if (LangUtils.hasValue(pair)) {
                    String[] splitPair = pair.split("[=]");
                    // String.split drops trailing empty parts, so "a=" yields one part and is
                    // skipped, and "a=b=" gives value "b". Any parts after the second are rejoined
                    // with '=', so "a=b=c" gives "b=c".
                    if (splitPair.length >= 2) {
                        String key = splitPair[0];
                        if (LangUtils.hasValue(key)) {
                            String value = splitPair[1];
                            for (int j = 2; j < splitPair.length; j++) {
                                value += "=" + splitPair[j];
                            }
                            props.setProperty(key, value);
                        }
                    }
                }
            }
        }
        return props;
    }
}
