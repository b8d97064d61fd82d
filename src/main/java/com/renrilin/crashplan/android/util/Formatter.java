package com.renrilin.crashplan.android.util;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * misc cpap formatting methods
 */
public class Formatter {

    /**
     * Prefix for getting a format.
     */
    public static final String FORMAT_KEY = "format";

    /**
     * default format
     */
    public static final String DEFAULT_DATE_FORMAT = "MM/dd/yyyy";

    /**
     * Uses the device's default locale, so the field order and separators vary by user; null date
     * gives null.
     */
    public static String getShortLocalDateString(Date date) {
        return getShortLocalDateString(date, null);
    }

    public static String getShortLocalDateString(Date date, String defaultValue) {
        return (date != null) ? DateFormat.getDateInstance(DateFormat.SHORT).format(date) : defaultValue;
    }


    /**
     * The int is widened to long before dividing, so both overloads give the same result.
     */
    public static String getHourMinuteString(int hmMs) {
        return getHourMinuteString((long) hmMs);
    }

    public static String getHourMinuteString(long hmMs) {
        // Seconds and milliseconds are truncated, and hours are not capped at 24: 5,400,000 ms
        // gives "01:30" and 360,000,000 ms gives "100:00".
        long totalMin = hmMs / (60 * 1000);
        long numHours = totalMin / 60;
        long numMinutes = totalMin % 60;
        DecimalFormat dc = new DecimalFormat("00");
        return dc.format(numHours) + ":" + dc.format(numMinutes);
    }

    /**
     * TimeZone.getTimeZone falls back to GMT for an unknown ID, so bad input yields 0. The raw
     * offset ignores daylight saving.
     */
    public int getTimeZoneOffset(String timeZoneString) {
        return TimeZone.getTimeZone(timeZoneString).getRawOffset();
    }

    /**
     * Divides <code>num</code> by 100 then converts it to a String using <code>pattern</code>.
     */
    public static String getNumberString(long num, String pattern) {
        // The value is in hundredths: 12345 with "0.00" gives "123.45".
        double dnum = num / 100.0;
        DecimalFormat df = new DecimalFormat(pattern);
        return df.format(dnum);
    }

    public static String getNumberString(Integer num, String pattern) {
        // A null Integer gives an empty string rather than an exception.
        return (num == null) ? "" : getNumberString(num.intValue(), pattern);
    }

    /**
     * Divides <code>num</code> by 100 then converts it to a String using <code>pattern</code>.
     */
    public static String getNumberString(int num, String pattern) {
        double dnum = num / 100.0;
        DecimalFormat df = new DecimalFormat(pattern);
        return df.format(dnum);
    }

    /**
     * Converts <code>num</code> to a String using <code>pattern</code>.
     */
    public static String getNumberString(double num, String pattern) {
        DecimalFormat df = new DecimalFormat(pattern);
        return df.format(num);
    }

    /**
     * Formats the amount with two decimals as a truncated price string. That is, zeros for cents are
     * truncated.
     * Examples: 120.56, 120, or 0
     *
     * @param num the amount to format
     */
    public static String getTruncatedPriceString(Double num) {
        // num must not be null, because unboxing it throws NullPointerException. This pattern has
        // no grouping separator, unlike getPriceString.
        DecimalFormat df = new DecimalFormat("0.00");
        String price = df.format(num.doubleValue());
        // Only an exact ".00" tail is cut, so 120.5 stays "120.50".
        if (price.substring(price.length() - ".00".length()).equals(".00")) {   // integer only
            price = price.substring(0, price.length() - ".00".length());
        }
        return price;
    }

    /**
     * When amount is in cents, this method formats it as a full price string. That is, zeros for cents are kept.
     * Examples: 120.56, 120.00, 0.00, 1,000.00
     *
     * @param amount the amount to format
     */
    public static String getPriceString(int amount) {
        // The amount is in cents: 100000 gives "1,000.00".
        DecimalFormat df = new DecimalFormat("#,##0.00");
        return df.format((double)amount / 100.0);
    }

    /**
     * When amount is in cents, this method formats it as a truncated price string. That is, zeros for cents are truncated.
     * Examples: 120.56, 120, 0
     *
     * @param amount the amount to format
     */
    public static String getTruncatedPriceString(int amount) {
        String tgt = getPriceString(amount);
        if (tgt.endsWith(".00")) {   // integer only
            tgt = tgt.substring(0, tgt.length() - ".00".length());
        }
        return tgt;
    }


    /**
     * Returns a 10-digit phone number format (XXX)YYY-ZZZZ.
     * <ul>
     * Conditions:
     * <li>any non-numeric character is left out</li>
     * <li>a 1 or 0 at the beginning of the number is removed</li>
     * <li>numbers less or greater than 10 digits are not formatted,
     *     but returned exactly as given</li>
     * </ul>
     * @param phone the string to format
     */
    public static String formatPhoneString(String phone) {
        if (phone == null)
            return null;
        else {
            // "+1 (555) 123-4567" becomes "15551234567" here and "5551234567" after the next step.
            String digits = phone.replaceAll("\\D", "");      // remove any non-numeric digits
            // The anchored pattern removes just one leading 0 or 1, so "11..." keeps its second 1.
            digits = digits.replaceAll("^[01]", "");    // remove 1 or 0 at the beginn.

            // Otherwise the caller's string comes back untouched, not the stripped digits.
            if (digits.length() == 10) {
                phone = "("
                        + digits.substring(0, 3) + ")"
                        + digits.substring(3, 6) + "-"
                        + digits.substring(6, 10);
            }
            return phone;
        }
    }

    /**
     * Returns a short duration string, e.g. "4hr 0min".
     *
     * @param millis the duration in milliseconds. e.g. 14400000
     */
    public static String getDurationString(long millis) {
        String s;

        // Each range uses whole-unit truncation: 90,000 ms gives "1min 30sec" and 14,400,000 ms
        // gives "4hr 0min".
        if (millis < 1000) {
            s = millis + "ms";
        } else if (millis < 60000) {
            s = (millis / 1000) + "sec ";
        } else if (((millis / 1000)) < 3600) {
            long seconds = millis / 1000;
            s = (seconds / 60) + "min " + (seconds % 60) + "sec";
        } else {
            long totalMin = millis / (60 * 1000);
            s = (totalMin / 60) + "hr " + (totalMin % 60) + "min";
        }
        return s;
    }

    /**
     * returns a time duration string based on the time passed in seconds
     * <p>results as follows:</p>
     * <p>under 60 = 0:ss</p>
     * <p>under 3600 = mm:ss</p>
     * <p>otherwise = hh:mm:ss</p>
     *
     * @param timeInSeconds a time duration in seconds
     */
    public static String getAudioTimeString(long timeInSeconds) {
        String s;
        if (timeInSeconds < 60) {
            // Seconds only: 7 gives "0:07".
            s = "0:" + padTime(timeInSeconds);
        } else if (timeInSeconds < 60*60) {
            long min = timeInSeconds / 60;
            long seconds = timeInSeconds - (min * 60);
            // 125 gives "02:05".
            s = padTime(min) + ":" + padTime(seconds);
        } else {
            // FIXME: this is very counter intuitive, getting seconds by using remainder?
            long hours = timeInSeconds / 3600;
            // totBeyond is what remains after whole hours, and minutes and seconds are split from
            // it: 3725 gives "01:02:05".
            long totBeyond = timeInSeconds - (hours * 3600);
            long minutes = 0;
            long seconds = 0;
            if (totBeyond > 0) {
                minutes  = totBeyond / 60;
            }
            if (totBeyond > 0) {
                seconds = totBeyond - (minutes * 60);
            }

            s = padTime(hours) + ":" + padTime(minutes) + ":" + padTime(seconds);
        }

        return s;
    }

    /**
     * pads a time duration with a leading zero if needed
     * @param time a time section as part of a total time duration (min, seconds, etc)
     */
    private static String padTime(long time) {
        // Adds at most one zero, so values of 100 or more print in full.
        if (time < 10) {
            return "0" + time;
        } else {
            return time + "";
        }
    }

    /**
     * Given a number of milliseconds this will return a string appropriate as a UI for an
     * approximate amount of time duration Such as, less than a minute, 3 minutes, 6 hours, 4 days,
     * 5 months, 2 years
     *
     * @param millis the duration in milliseconds. e.g. 14400000
     * @param round should values be rounded (e.g. 1.53 hours = 2 hours)
     */
    public static String getElapsedTimeString(long millis, boolean round) {
        // The string is produced entirely by Time.getElapsedTimeString.
        return Time.getElapsedTimeString(millis, round);
    }

    public static String getFileSizeString(Long bytes, String defaultValue) {
        // Only null uses defaultValue; zero or negative sizes still format as "0MB".
        return (bytes != null) ? getFileSizeString(bytes) : defaultValue;
    }

    public static String getFileSizeString(Long bytes) {
        return getSizeString(bytes, Byte.Type.Decimal, false);
    }

    public static String getFileSizeStringAsBits(Long bytes) {
        return getSizeStringAsBits(bytes, Byte.Type.Decimal, false);
    }

    /**
     * DecimalFormat is not thread-safe, so each thread keeps its own pair of instances in a
     * ThreadLocal instead of sharing one.
     */
    private static class Formats {
        private static ThreadLocal<Formats> FORMATS = new ThreadLocal<Formats>() {
            @Override protected Formats initialValue() {
                return new Formats();
            }
        };
        private final DecimalFormat sizeDecimalFormat = new DecimalFormat("0.0");
        private final DecimalFormat sizePreciseDecimalFormat = new DecimalFormat("0.00");

        public static DecimalFormat getSizeDecimalFormat(boolean morePrecision) {
            return morePrecision ? FORMATS.get().sizePreciseDecimalFormat : FORMATS.get().sizeDecimalFormat;
        }
    }

    /**
     * Turns an already scaled size into text with at most one decimal digit (two with
     * morePrecision) and no trailing ".0" or ".00".
     */
    private static String formatSize(double size, boolean morePrecision) {
        RoundingMode roundMode = RoundingMode.HALF_UP;
        long intPart = (long) size;
        // A value just under 1000 would round up to "1000" in the current unit. Rounding down
        // keeps it at 999.9, for example 999.96 without extra precision.
        if (intPart == 999) {
            double fractionPart = size - intPart;
            double roundDownLimit = morePrecision ? 0.995 : 0.95;
            roundMode = fractionPart >= roundDownLimit ? RoundingMode.DOWN : RoundingMode.HALF_UP;
        }

        // Scale matches the number of decimals in the chosen format, so 1.25 stays "1.25".
        BigDecimal bd = new BigDecimal(size).setScale(morePrecision ? 2 : 1, roundMode);
        String format = Formats.getSizeDecimalFormat(morePrecision).format(bd);
        if (!morePrecision && format.endsWith(".0")) {
            format = format.substring(0, format.length() - 2);
        } else if (morePrecision && format.endsWith(".00")) {
            format = format.substring(0, format.length() - 3);
        }
        return format;
    }

    public static String getSizeString(Long bytes, Byte.Type type, boolean morePrecision) {
        return getSizeString(bytes, type, morePrecision, null);
    }

    /**
     * Binary MB
     */
    public static String getMemorySizeString(Long bytes) {
        // The cap of 1,048,576 stops the unit loop at MB: 5 GiB (5,368,709,120 bytes) gives
        // "5120MB".
        return getSizeString(bytes, Byte.Type.Binary, true, Long.valueOf(1048576L));
    }

    private static String getSizeString(Long bytes, Byte.Type type, boolean morePrecision, Long max) {
        String s;
        // Null, zero and negative counts all give "0MB".
        if (bytes != null && bytes > 0) {
            int KB;
            if (Byte.Type.Decimal.equals(type)) {
                KB = 1000;
            } else {
                KB = 1024;
            }

            // Any count from 1 up to KB-1 bytes is shown as "1KB".
            if (bytes < KB) {
                s = "1KB";   /* down round to 1KB, like windows explorer */
            } else {
                String[] labels = {"KB", "MB", "GB", "TB", "PB", "EB"};

                for (int i = 0; i < labels.length; i++) {
                    // amt is KB raised to the unit index plus one: 1000, 1000000, and so on for
                    // decimal, or powers of 1024 for binary.
                    double amt = Math.pow(KB, i + 1);
                    double size = bytes / amt;

                    // The first unit that brings the value below KB wins. EB also takes anything
                    // larger, and max forces an earlier stop once the divisor reaches it.
                    if (size < KB || i == labels.length - 1 || (max != null && amt >= max)) {
                        String format = formatSize(size, morePrecision);
                        return format + labels[i];
                    }
                }
                assert false;
                // should never get here
                return "0MB";
            }
        } else {
            s = "0MB";
        }
        return s;
    }

    public static String getSizeStringAsBits(Long bytes, Byte.Type type, boolean morePrecision) {
        String s;
        if (bytes != null && bytes > 0) {
            int KB;
            if (Byte.Type.Decimal.equals(type)) {
                KB = 1000;
            } else {
                KB = 1024;
            }

            // The value is multiplied by 8 in long arithmetic before being widened to double.
            double bits = bytes * 8;

            // Below one kilobit the exact bit count is shown: 100 bytes gives "800 b".
            if (bits < KB) {
                s = String.valueOf((int) bits) + " b";
            } else {
                String[] labels = {"Kb", "Mb", "Gb", "Tb", "Pb", "Eb"};

                for (int i = 0; i < labels.length; i++) {
                    double amt = Math.pow(KB, i + 1);
                    double size = bits / amt;
                    if (size < KB || i == labels.length - 1) {
                        String format = formatSize(size, morePrecision);
                        return format + labels[i];
                    }
                }
                assert false;
                // should never get here
                return "0b";
            }
        } else {
            s = "0Mb";
        }
        return s;
    }


    /**
     * Handle quotations and carriage returns that arise in cpap javascript strings.
     * @param text the String to process
     */
    public static String safeScript(String text) {
        // In the replacement string the regex escaping leaves a literal backslash before each
        // double quote. text must not be null.
        text = text.replaceAll("\"", "\\\\\"");
        text = text.replaceAll("\n", "\\\\n");
        // Carriage returns are dropped rather than escaped, so CRLF ends up as one escaped "\n".
        text = text.replaceAll("\r", "");
        return text;
    }

    /**
     * Encodes the parameter String into application/x-www-form-urlencoded. If given a null string, returns empty string.
     *
     * @param text the String to encode.
     */
    public static String urlEncode(String text) {
        String s;
        if (text == null) {
            s = "";
        } else {
            s = null;
            try {
                // Form encoding turns spaces into "+", not "%20".
                s = URLEncoder.encode(text, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                // UTF-8 is always supported
            }
        }
        return s;
    }

    /**
     * left trims a string that exceeds a given length to a given length
     * if the string does not exceed a given length it is left alone
     *
     * @param text string to trim and modify
     * @param len int the length to limit the string to
     * @return a string modified to length of len
     */
    public static String leftTrim(String text, int len) {
        if (text == null) {
            text = "";
        } else if (text.length() > len) {
            // The result keeps the last len characters plus a "..." prefix, so it is len + 3
            // characters long.
            text = "..." + text.substring(text.length() - len);
        }
        return text;
    }

    public static String midTrim(String text, int totalLength, int endLength) {
        // The total must leave room for the ".." joiner and at least one leading character, or the
        // result is empty.
        if (totalLength <=endLength +1 || text==null) {
            text = "";
        } else if (text.length() > totalLength) {
            // Two characters are reserved for the ".." joiner. For 16 characters
            // "abcdefghijklmnop" with totalLength 10 and endLength 3, the result is "abcde" + ".."
            // + "nop".
            int effectiveLength = (totalLength - 2);
            String startString = rightTrim(text, effectiveLength - endLength);
            // Removes the ellipsis added by the trim helpers, and also any "..." already in the
            // text.
            startString = startString.replace("...","");

            String endString = leftTrim(text, endLength);
            endString = endString.replace("...", "");

            text = startString +".." +endString;
        }
        return text;
    }

    /**
     * right trims a string that exceeds a given lenth to a given length
     * if the string does not exceed a given length it is left alone
     *
     * @param text
     * @param len
     * @return string modified to length
     */
    public static String rightTrim(String text, int len) {
        if (text == null) {
            text = "";
        } else {
            // indexOf searches from len, so it returns only len or more, or -1; the checks below
            // leave idx at len.
            int idx = text.indexOf(" ", len);
            if (idx < 0 || idx > len) {
                idx = len;
            }
            if (idx < 0) {
                idx = 0;
            }

            if (text.length() > len) {
                // The result is the first len characters followed by "...", len + 3 characters in
                // all.
                text = text.substring(0, idx) + "...";
            }
        }
        return text;
    }

    /**
     * converts string to a string where spaces have been replace with &nbsp;
     * @param text
     */
    public String createNoBreakString(String text) {
        String s;
        if (text == null) {
            s = "";
        } else {
            char[] chars = text.toCharArray();
            StringBuffer buffer = new StringBuffer(text.length());
            for (char element : chars) {
                switch (element) {
                    case ' ': {
                        buffer.append("&nbsp;");
                        break;
                    }
                    default: {
                        buffer.append(element);
                        break;
                    }
                }
            }
            s = buffer.toString();
        }
        return s;
    }

    /**
     * Masks a credit card number leaving only the first four and last four digits and the
     * length intact.
     *
     * @param ccn the credit card number
     * @return masked credit card number
     */
    public static String maskCreditCardNumber(String ccn) {
        // ccn must not be null. Strings of 8 characters or fewer are returned unchanged.
        int len = ccn.length();
        if (len > 8) {
            int maskLen = len - 8;
            // "4111111111111111" becomes "4111xxxxxxxx1111". The mask is a lowercase x, which
            // isObscured does not recognise.
            ccn = ccn.substring(0, 4) + repeatChar('x', maskLen) + ccn.substring(len - 4);
        }
        return ccn;
    }

    /**
     * Returns a new list, which is a sorted version of the <code>Collection</code> passed in.
     *
     * @param c the collection to sort
     */
    public static List order(Collection c) {
        return order(c, null);
    }

    /**
     * Returns a new list, which is a sorted version of the <code>Collection</code> passed in.
     *
     * @param c the collection to sort
     * @param comparator a <code>Comparator</code> with which to sort the list
     */
    public static List order(Collection c, Comparator comparator) {
        ArrayList sortedList;

        if (c == null) {
            sortedList = new ArrayList();
        } else {
            // The input is copied, so the caller's collection is never reordered.
            sortedList = new ArrayList(c);
            // With a null comparator the elements are sorted by natural order, so they must be
            // mutually Comparable.
            Collections.sort(sortedList, comparator);
        }

        return sortedList;
    }

    /**
     * Returns a String with <code>num</code> copies of <code>c</code>.
     */
    private static String repeatChar(char c, int num) {
        StringBuffer buf = new StringBuffer(num);
        for (int i = 0; i < num; i++) {
            buf.append(c);
        }
        return buf.toString();
    }

    /**
     * Obscures a number (like a phone number or account number) by replacing all
     * but the last 4 digits with 'X' characters.
     * @param src the number to be obscured
     * @return the obscured number
     */
    public static String obscureNumber(String src) {
        String obscured = "";

        if (src != null) {
            if (src.length() <= 4) {
                obscured = src;
            } else {
                String beginning = src.substring(0, src.length() - 4);
                String end = src.substring(src.length() - 4);
                // Each leading character becomes an uppercase X: "5551234567" gives "XXXXXX4567".
                obscured = beginning.replaceAll(".", "X") + end;
            }
        }

        return obscured;
    }

    /**
     * Tests a String to see if the leading digits are obscured.
     * @param src the String to test
     * @return whether or not the leading digits of the String are now obscured
     */
    public static boolean isObscured(String src) {
        boolean obscured = false;

        if ((src != null) && (!"".equals(src)) && (src.length() > 4)) {
            String prefix = src.substring(0, src.length() - 4);
            int i = 0;
            // The result is true only when every character before the last four is an uppercase
            // 'X'. Strings of four characters or fewer never count.
            while ((i < prefix.length()) && (prefix.charAt(i) == 'X')) {
                if (i == prefix.length() - 1) {
                    obscured = true;
                }
                i++;
            }
        }

        return obscured;
    }

    public static String plural(String text, long num) {
        // Zero and negative counts also take the "s": plural("file", 0) gives "files".
        text = (text == null || num == 1) ? text : text + "s";
        return text;
    }

    /**
     * Returns a String containing each object from the {@link List} separated by the string delimiter.
     * Calls toString on each element of the list.
     *
     * @param objects a list of objects
     * @param separator string to insert between each item
     * @return a string of the delimited list
     */
    public static String buildDelineatedList(final List objects, final String separator) {
        return objects == null ? "" : buildDelineatedString(objects.toArray(), separator);
    }

    /**
     * Returns a String containing each object from the list separated by the string delimiter.
     * Calls toString on each element of the list.
     *
     * @param objects a list of objects
     * @param separator string to insert between each item
     * @return a string of the delimited list
     */
    public static String buildDelineatedString(final Object[] objects, final String separator) {
        String s;
        if (objects == null || objects.length <= 0) {
            s = "";
        } else {
            StringBuffer buffer = new StringBuffer();
            String prefix = "";
            for (Object element : objects) {
                if (element == null) {
                    // A null element appears as the text "null", so positions in the output line
                    // up with the array.
                    buffer.append(prefix + element);
                } else {
                    buffer.append(prefix + element.toString());
                }
                prefix = separator;
            }
            s = buffer.toString();
        }
        return s;
    }

    /**
     * Returns a comma delineated String of given objects.
     * Calls toString on each element of the list.
     *
     * @param objects list of objects in the string
     * @return string of delimited objects
     */
    public static String buildCommaDelineatedString(final Object[] objects) {
        return buildDelineatedString(objects, ",");
    }

    /**
     * Pad string to the right to X characters.
     *
     * @param text String to pad
     * @param len size to pad to
     * @return the string padded to X characters
     */
    public static String padRight(String text, int len) {
        return padString(text, len, ' ', false);
    }

    /**
     * Method to pad string to the left to X characters.
     *
     * @param text String to pad
     * @param len size to pad to
     * @return The string padded to X characters.
     */
    public static String padLeft(String text, int len) {
        return padString(text, len, ' ', true);
    }

    /**
     * Method to pad a string with the given character to
     * the left or right to a total of n length.
     *
     * @param text String to pad.
     * @param n total size to pad to.
     * @param c char to pad with.
     * @param paddingLeft pad to the left.
     * @return The padded string.
     */
    public static String padString(String text, int n, char c, boolean paddingLeft) {
        // text must not be null.
        StringBuilder buff = new StringBuilder(text);
        int strLength = buff.length();
        // Exactly n - strLength pad characters are added: padRight("ab", 5) gives "ab   ". Text
        // already n long or longer is returned as is.
        if (n > 0 && n > strLength) {
            for (int i = 0; i <= n; i++) {
                if (paddingLeft) {
                    if (i < n - strLength) {
                        buff.insert(0, c);
                    }
                } else {
                    if (i > strLength) {
                        buff.append(c);
                    }
                }
            }
        }
        return buff.toString();
    }

    /**
     * Removes any leading slashes in a string.
     * c:/foo/bar => c:/foo/bar
     * /foo/bar => foo/bar
     * ///foo//bar/// => foo//bar///
     *
     * @param src path string to cleanup
     * @return path string without leading slashes
     */
    public static String removeLeadingSlashes(String src) {
        if (src != null) {
            // Both forward and back slashes count, and all leading ones are removed in one match.
            String result = src.replaceFirst("^[\\/\\\\]+", "");
            src = result;
        }
        return src;
    }

    /**
     * Removes any trailing slashes in a string.
     * c:/foo/bar => c:/foo/bar
     * /foo/bar/ => /foo/bar
     * ///foo//bar/// => ///foo//bar
     *
     * @param src path string to cleanup
     * @return path string without trailing slashes
     */
    public static String removeTrailingSlashes(String src) {
        if (src != null) {
            String result = src.replaceFirst("[\\/\\\\]+$", "");
            src = result;
        }
        return src;
    }

    /**
     * Replaces any backward slashes with forward ones in a String.
     * c:\foo\bar => c:/foo/bar
     * \foo\bar/ => /foo/bar/
     * c:/foo/bar => c:/foo/bar
     *
     * @param src path string to cleanup
     * @return path string with all '/' in place of '\'
     */
    public static String translateBackslashesToForwardSlashes(String src) {
        return ((src != null) ? src.replaceAll("\\\\", "/") : src);
    }

     /**
      * Removes any escaped spaces in a string. This works accross platforms.
      * c:\foo\bar => c:\foo\bar
      * c:\foo\ bar/ => c:\foo bar/
      * c:/foo/bar => c:/foo/bar
      *
      * @param src path string to cleanup
      * @return path string with any '\ ' replaced in place of " "
      */
    public static String pruneSpaceEscapes(String src) {
        return (src != null) ? src.replaceAll("\\\\ ", " ") : src;
    }

    /**
     * Escapes spaces in a string. This works for both forward and backward slash systems (OS's).
     * c:\foo bar => c:\foo\ bar
     * c:/foo bar => c:/foo\ bar
     * foo bar => foo\ bar
     *
     * @param src path string to cleanup
     * @return path string with " " escaped with '\ '
     */
    public static String escapeSpaces(String src) {
        return (src != null) ? src.replaceAll(" ", "\\\\ ") : src;
    }
}
