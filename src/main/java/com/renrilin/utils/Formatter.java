package com.renrilin.utils;

import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.io.Byte;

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
 * A static Formatter offering common formatting utils.
 */
public class Formatter {
    /**
     * DEFAULT_DATE_FORMAT is used by getDateString(Date) when no pattern is given.
     */
    public static final String DEFAULT_DATE_FORMAT = "MM/dd/yyyy";
    public static final String FORMAT_KEY = "format";
    private static Base16 base16 = new Base16();

    /** @see #getShortLocalDateString(Date, String) */
    public static String getShortLocalDateString(final Date date) {
        return getShortLocalDateString(date, null);
    }

    /**
     * @param defaultValue to return when the date is null
     * @return a short date string formatted with the user's locale
     */
    public static String getShortLocalDateString(final Date date, final String defaultValue) {
        // Uses the default locale and time zone. A new DateFormat is made on every call.
        return (date != null) ? DateFormat.getDateInstance(DateFormat.SHORT).format(date) : defaultValue;
    }

    /** @see #getIsoDateString(Date, String) */
    public static String getIsoDateString(final Date date) {
        return getIsoDateString(date, null);
    }

    /**
     * @param defaultValue to return when the date is null
     * @return an ISO date string
     */
    public static String getIsoDateString(final Date date, final String defaultValue) {
        return (date != null) ? getDateString(date, "yyyy-MM-dd") : defaultValue;
    }

    public static String getDateString(final Date date) {
        return (date != null) ? getDateString(date.getTime(), DEFAULT_DATE_FORMAT) : null;
    }

    public static String getDateString(final Date date, final String pattern) {
        return (date != null) ? getDateString(date.getTime(), pattern) : null;
    }

    public static String getDateString(final long timeMs, final String pattern) {
        return Time.getTimeString(new Date(timeMs), pattern);
    }

    /** @see #getHourMinuteString(long) */
    public static String getHourMinuteString(final int hmMs) {
        return getHourMinuteString((long) hmMs);
    }

    public static String getHourMinuteString(final long hmMs) {
        // The sub-minute remainder is dropped and hours are not capped at 24: 5,400,000 ms gives
        // "01:30", and 90,000,000 gives "25:00".
        final long totalMin = hmMs / 60000;
        final long numHours = totalMin / 60;
        final long numMinutes = totalMin % 60;

        final DecimalFormat dc = new DecimalFormat("00");

        return dc.format(numHours) + ":" + dc.format(numMinutes);
    }

    /**
     * Raw offset in ms, which ignores daylight saving. An unrecognised ID yields GMT, and so 0.
     * This is an instance method, unlike its neighbours.
     */
    public int getTimeZoneOffset(final String timeZoneString) {
        final TimeZone timeZone = TimeZone.getTimeZone(timeZoneString);
        return timeZone.getRawOffset();
    }

    /**
     * Divide the number by 100. convert it to decimal with the specified pattern
     */
    public static String getNumberString(final long num, final String pattern) {
        // The value is in hundredths: 12345 with "0.00" gives "123.45". Separators follow the
        // default locale.
        final double dnum = num / 100d;
        final DecimalFormat df = new DecimalFormat(pattern);
        return df.format(dnum);
    }

    /**
     * @return an empty string if num is null
     */
    public static String getNumberString(final Integer num, final String pattern) {
        return (num == null) ? "" : getNumberString(num.intValue(), pattern);
    }

    /**
     * Divide the number by 100. convert it to decimal with the specified pattern
     */
    public static String getNumberString(final int num, final String pattern) {
        final double dnum = num / 100d;
        final DecimalFormat df = new DecimalFormat(pattern);
        return df.format(dnum);
    }

    public static String getNumberString(final double num, final String pattern) {
        final DecimalFormat df = new DecimalFormat(pattern);
        return df.format(num);
    }

    /**
     * num must not be null. 12.0 gives "12", while 12.5 keeps "12.50". The "0.00" pattern always
     * leaves at least four characters, so the substring start cannot go negative.
     */
    public static String getTruncatedPriceString(final Double num) {
        final DecimalFormat df = new DecimalFormat("0.00");

        String price = df.format(num.doubleValue());

        if (price.substring(price.length() - ".00".length()).equals(".00"))
            price = price.substring(0, price.length() - ".00".length());

        return price;
    }

    public static String getPriceString(final int amount) {
        // amount is in cents, grouped: 123456 gives "1,234.56" where the default locale uses those
        // separators.
        final DecimalFormat df = new DecimalFormat("#,##0.00");
        return df.format(amount / 100.0d);
    }

    public static String getTruncatedPriceString(final int amount) {
        String tgt = getPriceString(amount);
        // Strips only when the default locale's decimal separator is a period.
        if (tgt.endsWith(".00"))
            tgt = tgt.substring(0, tgt.length() - ".00".length());
        return tgt;
    }

    /**
     * Converts phone number to string with the form (123)456-7890. If any other number of digits than 10 is present,
     * the phone number is unchanged.
     */
    public static String formatPhoneString(String phone) {
        if (phone != null) {
            // Non-digits go first, then one leading 1 or 0, so "+1 (555) 123-4567" becomes ten
            // digits and formats as "(555)123-4567". A ten-digit number that starts with 1 or 0
            // loses that digit and is returned unchanged.
            String digits = phone.replaceAll("\\D", "");
            // remove leading 1 or 0
            digits = digits.replaceAll("^[01]", "");
            if (digits.length() == 10)
                phone =
                        "(" + digits.substring(0, 3) + ")" + digits.substring(3, 6) + "-" + digits.substring(6, 10);
        }
        return phone;
    }

    /**
     * Return an english string describing the amount of time, in milliseconds.
     */
    public static String getDurationString(final long millis) {
        // The branches in order: below 1 s in ms, below 1 min in whole seconds with a trailing
        // space, below 1 h as minutes and seconds, otherwise hours and minutes. 1500 gives "1sec
        // ", 90,000 gives "1min 30sec", and 3,725,000 gives "1hr 2min". Negative input falls into
        // the ms branch.
        final String s;
        if (millis < (1000)) {
            s = (millis) + "ms";

        }
        else if (millis < (60 * 1000)) { // less than a minute
            s = (millis / (1000)) + "sec ";
        }
        else { // more than a minute
            final long seconds = millis / (1000);
            if (seconds < (60 * 60)) { // less than an hour
                s = (seconds / (60)) + "min " + (seconds % (60)) + "sec";
            }
            else {
                final long totalMin = millis / (60 * 1000);
                s = (totalMin / (60)) + "hr " + (totalMin % (60)) + "min";
            }
        }
        return s;
    }

    /**
     * returns a time string suitable for audio/video controls (e.g. 0:00, 1:20, 10:20)
     * 
     * @param timeInSeconds the total time in seconds for the media
     * @return the time string
     */
    public static String getAudioTimeString(final long timeInSeconds) {
        // Every field below 10 is zero-padded except the leading "0:": 45 gives "0:45", 80 gives
        // "01:20", 3725 gives "01:02:05".
        String s;

        if (timeInSeconds < 60) {

            s = "0:" + padTime(timeInSeconds);
        }
        else if (timeInSeconds < 3600) {
            final long min = timeInSeconds / 60;
            final long seconds = timeInSeconds - (min * 60);
            s = padTime(min) + ":" + padTime(seconds);
        }
        else {
            final long hours = timeInSeconds / 3600;
            final long secondsAfterHours = (timeInSeconds - (hours * 3600));
            long minutes;
            if (secondsAfterHours > 0)
                minutes = secondsAfterHours / 60;
            else
                minutes = 0;
            long seconds = 0;
            if (secondsAfterHours > 0)
                seconds = secondsAfterHours - (minutes * 60);

            s = padTime(hours) + ":" + padTime(minutes) + ":" + padTime(seconds);
        }

        return s;
    }

    private static String padTime(final long time) {
        return time < 10 ? "0" + time : "" + time;
    }

    /**
     * @return an english string describing the amount of time since {@param date} in the largest appropriate units
     */
    public static String getElapsedTimeString(final Date date) {
        return Time.getElapsedTimeString(date);
    }

    public static String getElapsedTimeString(final Date date, final boolean round) {
        return Time.getElapsedTimeString(date, round);
    }

    /**
     * @return an english string describing the amount of time {@param millis} in the largest appropriate units
     */
    public static String getElapsedTimeString(final long millis) {
        return Time.getElapsedTimeString(millis);
    }

    /**
     * @return an english string describing the amount of time {@param millis} in the largest appropriate units
     */
    public static String getElapsedTimeString(final long millis, final boolean round) {
        return Time.getElapsedTimeString(millis, round);
    }

    // ////// File size formatting routines ////////
    /**
     * Converts the input file size into an human-readable string.
     * 
     * @param bytes Long instance of the file size in bytes. Can be null
     * @param defaultValue String to return if bytes is null
     * @return String giving a short display version of the file size
     */
    public static String getFileSizeString(final Long bytes, final String defaultValue) {
        String size;
        if (bytes == null)
            size = defaultValue;
        else
            size = getFileSizeString(bytes);
        return size;
    }

    /**
     * Converts the input file size into an human-readable string.
     * 
     * @param bytes Long instance of the file size in bytes. Can be null.
     * @return String giving a short display version of the file size
     * 
     */
    public static String getFileSizeString(final Long bytes) {
        // Decimal units, 1000 per step, one decimal place.
        return getSizeString(bytes, Byte.Type.Decimal, false);
    }

    public static String getFileSizeStringAsBits(final Long bytes) {
        return getSizeStringAsBits(bytes, Byte.Type.Decimal, false);
    }

    /**
     * Rounds to one decimal place, or two with morePrecision. A value just under 1000 in a unit
     * would round up to "1000" and would not move to the next unit. So at 999, a fraction at or above
     * the limit is rounded down instead: 999.97 gives "999.9" with one decimal place. Rounding works
     * on the exact binary value of the double, so a
     * half may fall either way.
     */
    private static String formatSize(final double size, final boolean morePrecision) {
        RoundingMode roundMode = RoundingMode.HALF_UP;
        long intPart = (long) size;
        if (intPart == 999) {
            double fractionPart = size - (double) intPart;
            double roundDownLimit = morePrecision ? 0.995 : 0.95;
            if (fractionPart >= roundDownLimit) {
                roundMode = RoundingMode.DOWN;
            }
            else {
                roundMode = RoundingMode.HALF_UP;
            }
        }

        BigDecimal bd = new BigDecimal(size).setScale(morePrecision ? 2 : 1, roundMode);
        String format = Formats.getSizeDecimalFormat(morePrecision).format(bd);
        // The BigDecimal has scale 2 with morePrecision and scale 1 otherwise. 12.3 shows as
        // "12.30", and 12.0 is trimmed to "12" in both modes.
        if (!morePrecision && format.endsWith(".0")) {
            format = format.substring(0, format.length() - 2);
        }
        else if (morePrecision && format.endsWith(".00")) {
            format = format.substring(0, format.length() - 3);
        }
        return format;
    }

    /** @see #getSizeString(Long, Byte.Type, boolean, Long) */
    public static String getSizeString(final Long bytes, final Byte.Type type, final boolean morePrecision) {
        return getSizeString(bytes, type, morePrecision, null);
    }

    public static String getMemorySizeString(final Long bytes) {
        // Binary units with max 1024^2 stop at MB at most, so 3 GiB prints as "3072MB".
        return getSizeString(bytes, Byte.Type.Binary, true, 1048576L);
    }

    /**
     * Converts {@param bytes} to a size string using the largest unit (KB up to EB) in which the value is below one
     * unit step, or the first unit whose size reaches {@param max} when max is given.
     * 
     * @return "0MB" for null or non-positive input, "1KB" for input below one kilobyte
     */
    private static String getSizeString(
        final Long bytes,
        final Byte.Type type,
        final boolean morePrecision,
        Long max) {
        String s;

        if ((bytes == null) || (bytes <= 0)) {
            s = "0MB";
        }

        else {
            int KB;
            if (Byte.Type.Decimal.equals(type)) {
                KB = 1000;
            }
            else {
                KB = 1024;
            }

            // Any positive size below one unit reports as "1KB", never as bytes.
            if (bytes < KB) {
                s = "1KB";
            }
            else {
                final String[] labels = {"KB", "MB", "GB", "TB", "PB", "EB"};

                for (int i = 0; i < labels.length; i++) {
                    double amt = Math.pow(KB, (i + 1));
                    double size = (double) bytes / amt;
                    // && binds tighter than ||, so the max test is a third, separate way to stop.
                    // With decimal units, 1,500,000 bytes is 1500 at KB, then 1.5 at MB, giving
                    // "1.5MB". Anything larger than the last step is shown in EB.
                    if (size < KB || i == labels.length - 1 || max != null && amt >= max) {
                        String format = formatSize(size, morePrecision);
                        return format + labels[i];
                    }
                }
                // Not reached: the last label always returns.
                assert false;
                s = "0MB";
            }
        }
        return s;
    }

    /**
     * In this case, the bytes are multiplied by 8, because the labels are bits (Mb instead of MB).
     * 
     * @param bytes the bytes to format
     * @param type decimal or binary
     * @param morePrecision true to add decimal precision
     * @return the string of the formatted file
     */
    public static String getSizeStringAsBits(final Long bytes, final Byte.Type type, final boolean morePrecision) {
        String s;

        if ((bytes == null) || (bytes <= 0)) {
            s = "0Mb";
        }

        else {
            int KB;
            if (Byte.Type.Decimal.equals(type)) {
                KB = 1000;
            }
            else {
                KB = 1024;
            }

            double bits = bytes * 8;

            // Bits below one unit print as a plain count with a space: 100 bytes gives "800 b".
            // With decimal units, 1,000,000 bytes gives "8Mb".
            if (bits < KB) {
                s = String.valueOf((int) bits) + " b";
            }
            else {
                final String[] labels = {"Kb", "Mb", "Gb", "Tb", "Pb", "Eb"};

                for (int i = 0; i < labels.length; i++) {
                    double amt = Math.pow(KB, (i + 1));
                    double size = bits / amt;
                    if (size < KB || i == labels.length - 1) {
                        String format = formatSize(size, morePrecision);
                        return format + labels[i];
                    }
                }
                assert false;
                s = "0b";
            }
        }
        return s;
    }

    /**
     * Escapes a string for javascript parsing
     */
    public static String safeScript(final String str) {
        String tgt = str;
        // In a replacement string a backslash escapes the next character, so four source
        // backslashes produce one literal backslash. A quote becomes \" and a newline becomes the
        // two characters \n. Carriage returns are dropped. str must not be null.
        tgt = tgt.replaceAll("\"", "\\\\\"");
        tgt = tgt.replaceAll("\n", "\\\\n");
        tgt = tgt.replaceAll("\r", "");
        return tgt;
    }

    /**
     * Encode a string using UTF-8 character encoding.
     */
    public static String urlEncode(final String str) {
        String result = "";
        if (str == null) {
            result = "";
        }
        else {
            result = null;
            try {
                // Form encoding, so a space becomes '+'. UTF-8 is always supported, so the catch,
                // which would leave null, is not reached in practice. Null input gives "".
                result = URLEncoder.encode(str, "UTF-8");
            }
            catch (final UnsupportedEncodingException e) {
                // suppress
            }
        }
        return result;
    }

    public static String htmlEncode(final String toEncode) {
        return (toEncode == null) ? "" : HTMLEncoder.encode(toEncode);
    }

    public static String htmlEncode(final String toEncode, final boolean replaceNewLines) {
        return (toEncode == null) ? "" : HTMLEncoder.encode(toEncode, replaceNewLines);
    }

    public static String leftTrim(final String str, final int len) {
        String tmp = str;

        if (tmp == null)
            tmp = "";
        else if (tmp.length() > len)
            tmp = "..." + tmp.substring(tmp.length() - len);

        return tmp;
    }

    /**
     * Truncate string to about totalLength, keeping endLength characters of the tail and replacing the middle with "..".
     */
    public static String midTrim(final String str, final int totalLength, final int endLength) {
        String tmp = str;

        if (totalLength <= endLength + 1 || tmp == null)
            tmp = "";

        else {
            // The start keeps totalLength - 2 - endLength characters, so ("abcdefghijklmnop", 10,
            // 3) gives "abcde..nop", exactly totalLength long. The replace calls also remove any
            // "..." found in the text itself.
            final int effectiveLength = totalLength - 2;
            if (tmp.length() > totalLength) {

                final String startString = rightTrim(tmp, effectiveLength - endLength).replace("...", "");
                final String endString = leftTrim(tmp, endLength).replace("...", "");
                tmp = startString + ".." + endString;
            }
        }

        return tmp;
    }

    public static String rightTrim(final String str, final int len) {
        String tmp = str;
        int idx;

        if (tmp == null)
            tmp = "";
        else {
            // Any index found is at least len, so the cut always lands at len: ("hello world", 5)
            // gives "hello...". A negative len on a non-empty string gives "...".
            if ((idx = tmp.indexOf(" ", len)) < 0 || idx > len)
                idx = len;

            if (idx < 0)
                idx = 0;

            if (tmp.length() > len)
                tmp = tmp.substring(0, idx) + "...";
        }

        return tmp;
    }

    public static String base16Encode(final String str) {
        // Encoding and decoding both use the platform default charset, so a round trip holds only
        // under the same default. base16Decode has no null check.
        return (str != null) ? base16.encode(str.getBytes()) : null;
    }

    public static String base16Decode(final String str) {
        return new String(base16.decode(str));
    }

    public String createNoBreakString(final String str) {
        String ret;
        if (str == null)
            ret = "";

        else {
            // Only spaces change. Other characters, including '<' and '&', pass through as they
            // are.
            final char[] chars = str.toCharArray();
            final StringBuffer buffer = new StringBuffer(str.length());
            for (final char element : chars) {
                switch (element) {
                    case ' ' :
                        buffer.append("&nbsp;");
                        break;
                    default :
                        buffer.append(element);
                }
            }
            ret = buffer.toString();
        }

        return ret;
    }

    /**
     * DecimalFormat is not thread-safe, so each thread gets its own pair of formats, built on
     * first use.
     */
    private static class Formats {
        private static ThreadLocal<Formats> FORMATS = new ThreadLocal<Formats>() {
            @Override
            protected Formats initialValue() {
                return new Formats();
            }
        };

        private final DecimalFormat sizeDecimalFormat;
        private final DecimalFormat sizePreciseDecimalFormat;

        {
            sizeDecimalFormat = new DecimalFormat("0.0");
            sizePreciseDecimalFormat = new DecimalFormat("0.00");
        }

        public static DecimalFormat getSizeDecimalFormat(final boolean morePrecision) {
            return morePrecision ? FORMATS.get().sizePreciseDecimalFormat : FORMATS.get().sizeDecimalFormat;
        }
    }

    /**
     * Given a credit card number, masks it so it is not visible. The first 4 and last 4 characters stay visible.
     */
    public static String maskCreditCardNumber(final String ccn) {
        String masked = ccn;
        // ccn must not be null. Up to 8 characters are returned unmasked; 16 characters become 4
        // shown, 8 'x', 4 shown.
        final int len = ccn.length();
        if (len > 8) {
            final int maskLen = len - 8;
            masked = ccn.substring(0, 4) + repeatChar('x', maskLen) + ccn.substring(len - 4);
        }
        return masked;
    }

    /**
     * Sorts the collection and returns the sorted list
     */
    public static List order(final Collection c) {
        return order(c, null);
    }

    /**
     * Sorts the collection with the comparator and returns the sorted list
     */
    public static List order(final Collection c, Comparator comparator) {
        ArrayList sortedList;

        // Always returns a new list and leaves c untouched; null c gives an empty list. A null
        // comparator sorts by natural order, so the elements must then be Comparable. The sort is
        // stable.
        if (c == null)
            sortedList = new ArrayList();
        else {
            sortedList = new ArrayList(c);
            Collections.sort(sortedList, comparator);
        }

        return sortedList;
    }

    private static String repeatChar(final char c, final int num) {
        final StringBuffer buf = new StringBuffer(num);
        for (int i = 0; i < num; i++) {
            buf.append(c);
        }
        return buf.toString();
    }

    /**
     * Returns src with all characters replaced with 'X' up to and excluding the last 4 digits.
     */
    public static String obscureNumber(final String src) {
        String obscured = "";
        if (src != null) {
            if (src.length() <= 4)
                obscured = src;
            else {
                final String beginning = src.substring(0, src.length() - 4);
                final String end = src.substring(src.length() - 4);
                // "123456789" gives "XXXXX6789". Null gives "", and four or fewer characters are
                // returned as they are.
                obscured = beginning.replaceAll(".", "X") + end;
            }
        }
        return obscured;
    }

    /**
     * Indicates whether a string has been obscured by the obscureNumber method.
     * 
     * @param src A string that may have been obscured.
     * @return True if the string has been obscured.
     */
    public static boolean isObscured(final String src) {
        boolean obscured = false;
        if ((src != null) && (!"".equals(src)) && (src.length() > 4)) {
            final String prefix = src.substring(0, src.length() - 4);
            // The flag is set only when the loop reaches the last prefix character, that is, when
            // every character before the last four is 'X'. A string of four or fewer characters is
            // never reported as obscured, even though obscureNumber returns such strings
            // unchanged.
            for (int i = 0; (i < prefix.length()) && prefix.charAt(i) == 'X'; i++) {
                if (i == prefix.length() - 1)
                    obscured = true;
            }
        }
        else
            obscured = false;
        return obscured;
    }

    public static String plural(final String str, final long num) {
        // Any count but exactly 1, including 0 and negatives, adds "s".
        return (str != null) && (num != 1) ? (str + "s") : str;
    }

    public static String buildDelineatedList(final List objects, final String separator) {
        String s;

        if (objects == null)
            s = "";
        else
            s = buildDelineatedString(objects.toArray(), separator);

        return s;
    }

    public static String buildDelineatedString(final Object[] objects, final String separator) {
        String s;
        if ((objects == null) || (objects.length <= 0))
            s = "";
        else {

            final StringBuffer buffer = new StringBuffer();
            String prefix = "";
            for (final Object element : objects) {
                // Null elements print as "null". A null separator also prints as "null" between
                // elements. No separator goes before the first element or after the last.
                if (null == element)
                    buffer.append(prefix + element);
                else
                    buffer.append(prefix + element.toString());
                prefix = separator;
            }
            s = buffer.toString();
        }

        return s;
    }

    public static String buildCommaDelineatedString(final Object[] objects) {
        return buildDelineatedString(objects, ",");
    }

    /**
     * Inserts the lineBreak after every lineLength characters of the string
     */
    public static String breakString(final String src, final int lineLength, final String lineBreak) {
        String tgt = src;
        if (src != null) {
            final StringBuilder sb = new StringBuilder(src.length());

            // lineLength must be positive, since zero never advances startPos. ("abcdefg", 3, "|")
            // gives "abc|def|g", with no trailing break.
            int startPos = 0;
            int endPos = startPos + lineLength;
            boolean breakTheLine = false;
            while (startPos < src.length()) {
                if (breakTheLine)
                    sb.append(lineBreak);

                if (endPos <= src.length()) {
                    sb.append(src.substring(startPos, endPos));
                }
                else {
                    if (startPos < src.length()) {
                        sb.append(src.substring(startPos));
                    }
                    else {
                        // Not reached while the loop condition holds.
                        throw new DebugRuntimeException(
                                "breakString algorithm has failed. startPos is greater than src length.", "src="
                                        + src, "lineLength=" + lineLength, "lineBreak=" + lineBreak, "startPos="
                                        + startPos, "endPos=" + endPos);
                    }
                }

                startPos = endPos;
                endPos = startPos + lineLength;

                breakTheLine = true;
            }

            tgt = sb.toString();
        }

        return tgt;
    }

    /**
     * Given a String and an expected fieldWidth, generates a String of padCharacters of whatever length is necessary to
     * make the provided value have the same length as fieldWidth and returns the padded string.
     * It pads on the left.
     * 
     * @param value Any String
     * @param fieldWidth An integer number for how many characters wide the field should be.
     * @param padCharacter A Character to pad with.
     * @return A String with a length of fieldWidth; throws if value is longer than fieldWidth
     */
    @Deprecated
    public static String padString(final String value, final int fieldWidth, final String padCharacter) {
        // An empty padCharacter passes this check but adds nothing, so the value comes back
        // unpadded without an exception. ("42", 5, "0") gives "00042"; a value longer than
        // fieldWidth throws.
        if (padCharacter == null || padCharacter.length() > 1) {
            throw new IllegalArgumentException(
                    "Cannot pad a string with a null character or one that is too long. Provided character="
                            + padCharacter);
        }
        String val;
        if (value == null) {
            val = "";
        }
        else {
            val = value;
        }
        final StringBuffer paddedString = new StringBuffer(fieldWidth);
        for (int i = 0; i < (fieldWidth - val.length()); i++) {
            paddedString.append(padCharacter);
        }
        paddedString.append(val);
        if (paddedString.length() > fieldWidth) {
            throw new DebugRuntimeException("Padding algorithm has failed.", "value=" + val, "fieldWidth="
                    + fieldWidth, "padCharacter=" + padCharacter);
        }
        return paddedString.toString();
    }

    /**
     * pads a string to the right with blanks.
     * 
     * @param str string to pad
     * @param len total length of the padded string in characters
     * @return a string padded on the right with blanks
     */
    public static String padRight(final String str, final int len) {
        return padString(str, len, ' ', false);
    }

    /**
     * pads a string to the left with blanks
     * 
     * @param str string to pad
     * @param len total length of the padded string in characters
     * @return a string padded on the left with blanks
     */
    public static String padLeft(final String str, final int len) {
        return padString(str, len, ' ', true);
    }

    public static String padString(final String str, final int n, final char c, final boolean paddingLeft) {
        StringBuilder buff = new StringBuilder(str);
        int strLength = buff.length();

        // str must not be null. Strings of length n or more are returned as they are, never cut.
        // Left padding inserts n - strLength times. Right padding appends for i from strLength + 1
        // to n, the same count, so ("ab", 5) gets 3 characters either way.
        if (n > 0 && n > strLength) {

            for (int i = 0; i <= n; i++) {
                if (paddingLeft == true) {
                    if (i < (n - strLength)) {
                        buff.insert(0, c);
                    }
                }
                else {
                    if (i > strLength) {
                        buff.append(c);
                    }
                }
            }
        }
        return buff.toString();
    }

    /** @return src with leading slashes (forward or backward) removed. null if src is null. */
    public static String removeLeadingSlashes(final String src) {
        String tgt = src;
        if (src != null) {
            // Removes the whole leading run of mixed / and \ characters: "//a/" gives "a/".
            tgt = src.replaceFirst("^[\\/\\\\]+", "");
        }
        return tgt;
    }

    /** @see #removeLeadingSlashes(String) */
    public static String removeTrailingSlashes(final String src) {
        String tgt = src;
        if (src != null) {
            tgt = src.replaceFirst("[\\/\\\\]+$", "");
        }
        return tgt;
    }

    /** @return Backslashes translated to forward slashes. null if src is null. */
    public static String translateBackslashesToForwardSlashes(final String src) {
        return (src != null) ? src.replaceAll("\\\\", "/") : src;
    }

    /** @return Escaped spaces replaced with regular spaces. null if src is null. */
    public static String pruneSpaceEscapes(final String src) {
        // Inverse of escapeSpaces: "a b" becomes "a\ b", and this turns it back.
        return (src != null) ? src.replaceAll("\\\\ ", " ") : src;
    }

    /** @return Spaces escaped. null if src is null. */
    public static String escapeSpaces(final String src) {
        return (src != null) ? src.replaceAll(" ", "\\\\ ") : src;
    }

    /**
     * return the first length characters of a string, or the last -length characters if length is negative.
     * 
     * @param src string to get slice from
     * @return slice or string
     */
    public static String slice(String src, int length) {
        // ("abcdef", 2) gives "ab" and ("abcdef", -2) gives "ef". The magnitude of a negative
        // length must not exceed the string length, or substring throws.
        if (LangUtils.hasValue(src) && src.length() > length) {
            if (length >= 0) {
                src = src.substring(0, length);
            }
            else {
                src = src.substring(src.length() + length);
            }
        }
        return src;
    }

}
