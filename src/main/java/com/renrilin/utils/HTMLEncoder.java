package com.renrilin.utils;

public class HTMLEncoder {

    public static final String encode(final String toEncode) {
        return encode(toEncode, false);
    }

    /**
     * Null returns null, unlike Formatter.htmlEncode, which maps null to "". Characters are
     * replaced one at a time, so an existing entity is encoded again: "&amp;" becomes "&#38;amp;".
     * Non-ASCII characters pass through unchanged.
     */
    public static final String encode(final String toEncode, final boolean replaceNewlines) {
        String encoded;

        if (toEncode == null)
            encoded = null;

        else {

            final StringBuffer enc = new StringBuffer(toEncode.length());
            final char[] chars = toEncode.toCharArray();
            for (final char ch : chars) {

                switch (ch) {
                    case '\'' :
                        enc.append("&#39;");
                        break;
                    case '"' :
                        enc.append("&#34;");
                        break;
                    case '\\' :
                        enc.append("&#92;");
                        break;
                    case '&' :
                        enc.append("&#38;");
                        break;
                    case '<' :
                        enc.append("&#60;");
                        break;
                    case '>' :
                        enc.append("&#62;");
                        break;
                    case '+' :
                        enc.append("&#43;");
                        break;
                    case '\r' :
                        enc.append("&#13;");
                        break;
                    case '\n' :
                        // With replaceNewlines, a CR LF pair becomes "&#13;<br>", since the CR is
                        // encoded on its own.
                        enc.append(replaceNewlines ? "<br>" : "&#10;");
                        break;
                    default :
                        enc.append(ch);
                }
            }
            encoded = enc.toString();

        }

        return encoded;
    }

}
