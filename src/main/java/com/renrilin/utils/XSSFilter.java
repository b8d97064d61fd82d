package com.renrilin.utils;

import java.util.regex.Pattern;

public class XSSFilter
{

    @SuppressWarnings("unused")
    private XSSFilter()
    {
    }

    // Matches tag-like sequences, whether raw, entity-encoded or URL-encoded.
    private static final Pattern xssFilter = Pattern.compile("((\\%3C)|&lt;|\\<).*?((\\%3E)|&gt;|\\>)");

    public static String filter(String s)
    {
        String filteredText = null;
        // Tag-like spans are removed first, lazily from an opener to the nearest closer. fix then
        // strips leftover brackets and quotes, so "a<b>c>d\"" becomes "acd". Null stays null.
        if (s != null) filteredText = fix(xssFilter.matcher(s).replaceAll(""));
        return filteredText;
    }

    /**
     * Drops double quotes and angle brackets and replaces single quotes with a typographic apostrophe.
     *
     * @param toEncode
     */
    private static final String fix(String toEncode)
    {
        StringBuffer enc = new StringBuffer(toEncode.length());
        char[] chars = toEncode.toCharArray();
        for (char ch : chars)
        {
            switch (ch)
            {
                case '"': // no break
                case '<': // no break
                case '>':
                    break;
                case '\'':
                    enc.append('\u2019');
                    break;
                default:
                    enc.append(ch);
                    break;
            }
        }
        return enc.toString();
    }
}
