package com.ixlatra.common;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.TimeZone;
import java.util.regex.Pattern;

/**
 * Build identity: a fixed product version string plus a build version that is a millisecond
 * timestamp, shown as a GMT date.
 */
public class CPVersion {
    /**
     * Time Stamps
     * The constants of this interface can be use to identify various important build dates
     * in the code.
     */
    public interface Release {
        /**
         * Millisecond timestamps on the same scale as getVersion() and getMinimumVersion().
         */
        long M20 = 1231130849047L;
        long M21 = 1231227744094L;
        long M22_R02 = 1244688987125L;
        long M24 = 1268066820719L;
        long V301 = 1296150374530L;
        long V303 = 1300223300091L;
    }

    private static final long MIN_VER_TIMESTAMP = 1300223300091L;
    private static final long VERSION_TIMESTAMP = 1332824401321L;
    private static long version = VERSION_TIMESTAMP;
    /**
     * Fixed at Release.V303, since there is no setter.
     */
    private static long minimumVersion = Release.V303;
    /**
     * One formatter shared by every caller, so getVersionAsString resets its zone and pattern on
     * each use.
     */
    private static final SimpleDateFormat sdf = new SimpleDateFormat();
    private static final TimeZone gmt = TimeZone.getTimeZone("GMT");
    /**
     * Example: version 0 formats as "1970-01-01T00:00:00:000+0000". Milliseconds follow a colon,
     * and Z gives the numeric offset.
     */
    public static final String FORMAT = "yyyy-MM-dd'T'HH:mm:ss:SSSZ";
    public static final String DISPLAY_FORMAT = "M.d.yyyy";
    private static final String PRODUCT_VERSION = "3.2.1";

    public static final Pattern PATTERN_NUMERIC_VERSION = Pattern.compile("\\d+");

    public static long getVersion() {
        return version;
    }

    public static long getMinimumVersion() {
        return minimumVersion;
    }

    /**
     * Changes the process-wide build version that asString(), the no-argument accessors and main
     * report.
     */
    public static void setVersion(long lVersion) {
        version = lVersion;
    }

    public static String asString() {
        // Example: version 0 gives "3.2.1 - 0 (1970-01-01T00:00:00:000+0000)".
        return PRODUCT_VERSION + " - " + asString(getVersion());
    }

    /**
     * @param lVersion The version that to convert to a string.
     * @return a non-null string represent the version as a number followed by a human-readable date.
     */
    public static String asString(long lVersion) {
        return lVersion + " (" + getVersionAsString(lVersion, FORMAT) + ")";
    }

    /**
     * @param format The format to use for the string.  $see SimpleDateFormat#applyPattern(String) for details.
     * @return the current version converted to the given format.
     */
    public static String getVersionAsString(String format) {
        return getVersionAsString(getVersion(), format);
    }

    /**
     * @param lVersion Version to convert
     * @param format The format to use for the string. $see SimpleDateFormat#applyPattern(String) for details
     * @return the given version convert to the given format.
     */
    public static String getVersionAsString(long lVersion, String format) {
        String result;
        // Zone and pattern are set every time because the formatter is shared and an earlier
        // caller may have applied another pattern.
        synchronized (sdf) {
            sdf.setTimeZone(gmt);
            sdf.applyPattern(format);
            result = sdf.format(new Date(lVersion)).toString();
        }
        return result;
    }

    /**
     * @param lVersion Version to convert
     * @return the version as a display string.
     */
    @Deprecated
    public static String getVersionAsDisplayString(long lVersion) {
        // Example: version 0 gives "1.1.1970", with no leading zero on month or day.
        return getVersionAsString(lVersion, DISPLAY_FORMAT);
    }

    /**
     * @return product version
     */
    public static String getProductVersion() {
        return PRODUCT_VERSION;
    }

    /**
     * Product Version + Build Version
     */
    public static String getProductVersionAndBuildVersion() {
        return getProductVersion() + " (" + getVersion() + ")";
    }

    /**
     * Writes the version properties to the file named by the first argument, if given, and prints the version.
     */
    public static void main(String[] args) throws Exception {
        // With no argument nothing is written, and the version is only printed.
        if (args.length > 0) {
            Properties props = new Properties();
            props.setProperty("cp_version", getVersion() + "");
            props.setProperty("cp_version_name", PRODUCT_VERSION);
            // The date is taken in GMT, e.g. "19700101" for version 0.
            props.setProperty("cp_version_date", getVersionAsString("yyyyMMdd"));
            OutputStream out = new FileOutputStream(args[0]);
            props.store(out, "Version properties used by Ant and build scripts.");
            out.close();
            System.out.println("Output File: " + new File(args[0]).getAbsolutePath());
        }
        System.out.println("Version: " + asString());
    }
}
