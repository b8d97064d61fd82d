/*
 * Caches operating-system facts once at class load and keeps a set of environment flags that
 * init() can refresh. It also offers static typed wrappers over a PropertiesUtil view of the JVM
 * system properties. The static block detects the OS family, version, Windows drive root and
 * data-model width, then calls init() to read the build and test environment properties. Other
 * helpers use these cached values to find user home directories, to log OS, JVM and memory
 * details, and to compare elapsed time since class load with a threshold.
 */
package com.renrilin.utils;

import com.renrilin.io.FileUtility;

import java.io.File;
import java.nio.charset.Charset;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * The SystemProperties class is used to simplify the retrival of system properties.
 * 
 */
public class SystemProperties {
    private static final Logger log = Logger.getLogger(SystemProperties.class.getName());

    /**
     * Captured when the class loads; all the uptime checks measure from this instant.
     */
    private static final long START_TIME = System.currentTimeMillis();

    private static final String MAC_DELETED_USERS = "Deleted Users";

    /**
     * The four build flags are compared with one property value, so at most one of devEnv, stgEnv,
     * prdEnv and betaEnv is true.
     */
    private static boolean devEnv;
    private static boolean stgEnv;
    private static boolean prdEnv;
    private static boolean junitEnv;
    private static boolean betaEnv;
    /**
     * Static fields initialize in textual order, so this wrapper already exists when the static
     * block below reads from it. init() later replaces it.
     */
    private static PropertiesUtil props = new PropertiesUtil(System.getProperties());

    /**
     * Stays "C:" unless Windows is detected and the temp directory holds a drive prefix.
     */
    private static String winOSRoot = "C:";
    private static boolean arch64bit = false;

    /**
     * Stays Other unless a recognized version prefix is matched below.
     */
    private static OsVersion osVersion = OsVersion.Other;
    private static Os os;

    //static initializer to cache the os and version
    static {
        // Runs once per class load, so os, osVersion, winOSRoot and arch64bit are never
        // recomputed, even when init() is called again.
        String osName = props.getOptional("os.name");
        os = getOs(osName);

        String osVersionString = props.getOptional("os.version").toLowerCase();

        if (os.equals(Os.Windows)) {
            // A version of "6.1" maps to WindowsVista and "5.1" to WindowsXp. Any other version
            // leaves Other.
            if (osVersionString.startsWith("6.")) {
                osVersion = OsVersion.WindowsVista;
            } else if (osVersionString.startsWith("5.")) {
                osVersion = OsVersion.WindowsXp;
            }

            String tmp = props.getOptional("java.io.tmpdir");
            if (LangUtils.hasValue(tmp)) {
                // For a temp directory of "D:\Temp" the colon is at index 1, giving "D:".
                int index = tmp.indexOf(":");
                if (index > -1) {
                    winOSRoot = tmp.substring(0, index) + ":";
                }
            }
        } else if (os.equals(Os.Macintosh)) {
            // "10.5.8" maps to MacLeopard. A later version such as "10.6" stays Other.
            if (osVersionString.startsWith("10.5")) {
                osVersion = OsVersion.MacLeopard;
            } else if (osVersionString.startsWith("10.4")) {
                osVersion = OsVersion.MacTiger;
            }
        }

        // A missing property defaults to "32", so only an explicit "64" marks the JVM as 64-bit.
        String arch = props.getOptional("sun.arch.data.model", "32");

        if ("64".equals(arch)) {
            arch64bit = true;
        } else {
            arch64bit = false;
        }

        // Called last, so the environment flags are read after OS detection has finished.
        init();
    }

    /**
     * initialize cached settings
     */
    public static void init() {
        // Takes a fresh snapshot of the system properties, so a call after they change refreshes
        // the environment flags. The OS fields are left unchanged.
        props = new PropertiesUtil(System.getProperties());

        String env = props.getOptional("c42.system.build.env");
        // A missing property makes all flags false, since equalsIgnoreCase(null) returns false.
        devEnv = "dev".equalsIgnoreCase(env);
        stgEnv = "stg".equalsIgnoreCase(env);
        betaEnv = "beta".equalsIgnoreCase(env);
        prdEnv = "prd".equalsIgnoreCase(env);

        String testEnv = props.getOptional("c42.system.test.env");
        junitEnv = "junit".equalsIgnoreCase(testEnv);
    }

    /**
     * Parse the "os.name" property string and return the Os object for use by comparisons.
     */
    public static Os getOs(String osName) {

        // The name is lowercased and the patterns are tried in order, so the first match wins. For
        // example "Mac OS X" matches ".*mac.*os.*". A null or unrecognized name gives Other.
        if (osName != null) {
            String s = osName.toLowerCase();

            if (s.matches(".*windows.*")) {
                return Os.Windows;
            } else if (s.matches(".*linux.*")) {
                return Os.Linux;
            } else if (s.matches(".*mac.*os.*")) {
                return Os.Macintosh;
            } else if (s.matches(".*sunos.*")) {
                return Os.Solaris;
            }
        }

        return Os.Other;
    }

    public static String getWinOSRoot() {
        return winOSRoot;
    }

    public static boolean isArch64bit() {
        return arch64bit;
    }

    /**
     * True only on a Macintosh whose os.arch is exactly "ppc".
     */
    public static boolean isMacPowerPC() {
        if (isOs(Os.Macintosh)) {
            String osArch = SystemProperties.getOptional("os.arch");
            if ("ppc".equals(osArch)) {
                return true;
            }
        }

        return false;
    }

    /**
     * 
     * @see com.renrilin.utils.PropertiesUtil#getRequired(String)
     */
    public static String getRequired(String propertyName) {
        return props.getRequired(propertyName);
    }

    /**
     * 
     * @see com.renrilin.utils.PropertiesUtil#getOptional(String)
     */
    public static String getOptional(String propertyName) {
        return props.getOptional(propertyName);
    }

    /**
     * 
     * @see com.renrilin.utils.PropertiesUtil#getOptional(String, String)
     */
    public static String getOptional(String propertyName, String defaultValue) {
        return props.getOptional(propertyName, defaultValue);
    }

    /**
     * 
     * @see com.renrilin.utils.PropertiesUtil#getOptionalLong(String, long)
     */
    public static long getOptionalLong(String propertyName, long defaultValue) {
        return props.getOptionalLong(propertyName, defaultValue);
    }

    /**
     * 
     * @see com.renrilin.utils.PropertiesUtil#getOptionalDouble(String, double)
     */
    public static double getOptionalDouble(String propertyName, double defaultValue) {
        return props.getOptionalDouble(propertyName, defaultValue);
    }

    /**
     * 
     * @see com.renrilin.utils.PropertiesUtil#getRequiredInt(String)
     */
    public static int getRequiredInt(String propertyName) {
        return props.getRequiredInt(propertyName);
    }

    /**
     * 
     * @see com.renrilin.utils.PropertiesUtil#getOptionalInt(String)
     */
    public static Integer getOptionalInt(String propertyName) {
        return props.getOptionalInt(propertyName);
    }

    /**
     * Reads an int property, returning the default value when it is not set.
     */
    public static int getOptionalInt(String propertyName, int defaultValue) {
        // Get a number from property
        int value = defaultValue;
        // Declared outside the try so the exception message can quote the raw text. An unset
        // property returns the default. The value is trimmed, so " 42 " parses as 42. Unparsable
        // text throws a RuntimeException instead of falling back to the default.
        String propertyValue = null;
        try {
            propertyValue = props.getOptional(propertyName);
            if (propertyValue != null) {
                value = Integer.parseInt(propertyValue.trim());
            }
        } catch (Exception e) {
            throw new RuntimeException("Failed to parse not-null '" + propertyValue + "' as a long.", e);
        }

        return value;
    }

    /**
     * 
     * @see com.renrilin.utils.PropertiesUtil#getRequiredLong(String)
     */
    public static long getRequiredLong(String propertyName) {
        return props.getRequiredLong(propertyName);
    }

    /**
     * 
     * @see com.renrilin.utils.PropertiesUtil#getRequiredFloat(java.lang.String)
     */
    public static float getRequiredFloat(String propertyName) {
        return props.getRequiredFloat(propertyName);
    }

    /**
     * 
     * @see com.renrilin.utils.PropertiesUtil#getRequiredBoolean(String)
     */
    public static boolean getRequiredBoolean(String propertyName) {
        return props.getRequiredBoolean(propertyName);
    }

    /**
     * 
     * @see com.renrilin.utils.PropertiesUtil#getOptionalBoolean(String)
     */
    public static Boolean getOptionalBoolean(String propertyName) {
        return props.getOptionalBoolean(propertyName);
    }

    /**
     * @see com.renrilin.utils.PropertiesUtil#getOptionalBoolean(java.lang.String, boolean)
     */
    public static boolean getOptionalBoolean(String propertyName, boolean defaultValue) {
        return props.getOptionalBoolean(propertyName, defaultValue);
    }

    /**
     * @see com.renrilin.utils.PropertiesUtil#dumpProperties()
     */
    public static void dumpProperties() {
        props.dumpProperties();
    }

    public static void dumpProperties(String loggerName, Level level) {
        // This local logger hides the class logger. The header and footer lines are always written
        // at info level, and only the properties dump receives the given level.
        Logger log = Logger.getLogger(loggerName);
        log.info("**** START: SYSTEM PROPERTIES ****");
        props.dumpProperties(log.getName(), level);
        log.info("Locale.getDefault()=" + Locale.getDefault());
        log.info("Charset.defaultCharset()=" + Charset.defaultCharset());
        log.info("**** END: SYSTEM PROPERTIES ****");
    }

    /**
     * @return true if we are in the staging environment.
     */
    public static boolean isStgEnv() {
        return stgEnv;
    }

    /**
     * @return true if we are in the production environment.
     */
    public static boolean isPrdEnv() {
        return prdEnv;
    }

    /**
     * @return true if we are in the development environment.
     */
    public static boolean isDevEnv() {
        return devEnv;
    }

    /**
     * @return true if we are being tested by JUnit.
     */
    public static boolean isJunitEnv() {
        return junitEnv;
    }

    /**
     * @return true if we are in beta environment.
     */
    public static boolean isBetaEnv() {
        return betaEnv;
    }

    /**
     * Compare with the determined os from the os.name system property.
     */
    public static boolean isOs(Os os) {
        return SystemProperties.os.equals(os);
    }

    /**
     * Compare with the determined Os version.
     */
    public static boolean isOsVersion(OsVersion version) {
        return osVersion.equals(version);
    }

    /**
     * @return - Returns the Os type for the current system
     */
    public static Os getOs() {
        return os;
    }

    /**
     * @return - Returns the OS version
     */
    public static OsVersion getOsVersion() {
        return osVersion;
    }

    /**
     * @return the system-specific line separator string: \n, \r, or \r\n.
     */
    public static String getLineSeparator() {
        return props.getOptional("line.separator");
    }

    /**
     * @return the user's home directory for this Java JVM, like "C:\Documents and Settings\name".
     */
    public static String getUserHome() {
        return props.getOptional("user.home");
    }

    /**
     * @return user's account name for this Java JVM.
     */
    public static String getUserName() {
        return props.getOptional("user.name");
    }

    /**
     * @return a suitable directory for temporary files, like "C:\DOCUME~1\name\LOCALS~1\Temp\".
     */
    public static String getTempDir() {
        return props.getOptional("java.io.tmpdir");
    }

    /**
     * A convenience method which attempts to return all user home like directories.
     * 
     * @return list of user home directory paths.
     */
    public static List<String> getUserHomes() {
        // Picks a base directory for the detected OS. The WindowsVista value covers every 6.x
        // version, so those systems use the Users folder.
        String userBase = null;
        List<String> userHomes = new ArrayList<String>();
        if (isOs(Os.Windows)) {
            if (isOsVersion(OsVersion.WindowsVista)) {
                userBase = winOSRoot + "/Users";
            } else {
                userBase = winOSRoot + "/Documents and Settings";
            }
        } else if (isOs(Os.Macintosh)) {
            userBase = "/Users";
        } else if (isOs(Os.Solaris)) {
            userBase = "/export/home";
        } else {
            // linux and others
            userBase = "/home";
        }

        if (userBase != null) {
            File base = new File(userBase);
            // If the base directory is missing, or listFiles returns null, the result is an empty
            // list.
            if (base.exists()) {
                File[] files = base.listFiles();
                if (files != null && files.length > 0) {
                    for (File file : files) {
                        if (file.isDirectory()) {
                            // Only directories are kept, with separators normalized by
                            // FileUtility. On a Macintosh, any path containing "Deleted Users" is
                            // skipped.
                            String safePath = FileUtility.fixSeparators(file.getAbsolutePath());
                            if (isOs(Os.Macintosh) && safePath.indexOf(MAC_DELETED_USERS) > -1) {
                                continue;
                            }
                            userHomes.add(safePath);
                        }
                    }
                }
            }
        }

        log.info("getUserHomes(): userBase=" + userBase + ", userHomes=" + userHomes);
        return userHomes;
    }

    /**
     * @see PropertiesUtil#setProperty(String, String)
     */
    public static Object setProperty(String key, String value) {
        // A null key changes nothing and returns null. A non-null value is written to both the
        // cached wrapper and the global System table, and the result is the System table's
        // previous value.
        Object previous = null;
        if (key != null) {
            if (value != null) {
                props.setProperty(key, value);
                previous = System.setProperty(key, value);
            } else {
                // Remove the key
                previous = props.removeProperty(key);

                // Also make sure it's removed from the global System.getProperties table,
                // in case it was set outside of the SystemProperties mechanism.
                Object removed = System.getProperties().remove(key);
                // The value removed from the wrapper takes priority. The System table's removed
                // value is used only when the wrapper had none.
                if (previous == null) {
                    previous = removed;
                }
            }

        }
        return previous;
    }

    /**
     * Logs memory usage before and after a garbage collection at TRACE level.
     */
    public static final void gc(String msg) {
        gc(msg, Level.TRACE);
    }

    /**
     * Logs memory usage before and after a garbage collection.
     */
    public static final void gc(String msg, Level lvl) {
        // Memory is logged before and after System.gc() so the two lines can be compared.
        // System.gc() only requests a collection.
        logMemory(msg, lvl);
        log.log(lvl, "===  GARBAGE COLLECT: " + msg + " ===");
        System.gc();
        logMemory(msg, lvl);
    }

    public static final void logEnvironment(Level lvl) {
        String os = getOsDetails();
        log.log(lvl, "OS=" + os);

        String java = getJvmDetails();
        log.log(lvl, "JVM=" + java);
    }

    public static final String getOsDetails() {
        String osName = getOptional("os.name");
        String osPatch = getOptional("sun.os.patch.level");
        // A missing patch level or "unknown" is left out. For example, "Windows XP", "Service Pack
        // 3", "5.1" and "x86" give "Windows XP Service Pack 3 (5.1, x86)".
        if (osPatch != null && !osPatch.equals("unknown")) {
            osPatch = " " + osPatch;
        } else {
            osPatch = "";
        }
        String osVersion = getOptional("os.version");
        String osArch = getOptional("os.arch");
        String os = MessageFormat.format("{0}{1} ({2}, {3})", osName, osPatch, osVersion, osArch);
        return os;
    }

    public static final String getJvmDetails() {
        String javaName = getOptional("java.runtime.name");
        String javaVersion = getOptional("java.runtime.version");
        String javaBits = getOptional("sun.arch.data.model");
        // Produces "name (version, 64-bit)" from the runtime name, runtime version and data-model
        // width.
        String jvm = MessageFormat.format("{0} ({1}, {2}-bit)", javaName, javaVersion, javaBits);
        return jvm;
    }

    public static final String getMemoryDetails() {
        Runtime r = Runtime.getRuntime();
        // Each Runtime figure is in bytes and is passed to Formatter.getMemorySizeString for
        // display.
        return "maxMemory=" + Formatter.getMemorySizeString(r.maxMemory()) + ", totalMemory="
                + Formatter.getMemorySizeString(r.totalMemory()) + ", freeMemory="
                + Formatter.getMemorySizeString(r.freeMemory());
    }

    public static final void logMemory(String msg, Level lvl) {
        log.log(lvl, "== MEMORY " + msg + "; " + getMemoryDetails());
    }

    public static boolean uptimeGreaterThanMs(long durationMs) {
        // The comparison is strict. With START_TIME at 10000 and a duration of 5000, the result is
        // true only once the clock passes 15000.
        return Time.getNowInMillis() > (SystemProperties.START_TIME + durationMs);
    }

    public static boolean uptimeGreaterThanMin(int durationMin) {
        // The long literal keeps the product from overflowing int, so 30 minutes becomes 1800000
        // ms.
        return uptimeGreaterThanMs(durationMin * 60000L);
    }

    public static boolean uptimeGreaterThanPropertyMin(String property, int defaultMin) {
        // An unset property falls back to defaultMin. Unparsable text throws a RuntimeException
        // from getOptionalInt.
        return uptimeGreaterThanMin(getOptionalInt(property, defaultMin));
    }

    public static void main(String[] args) {
        // Prints the detected OS family and then dumps every system property.
        System.out.println("os: " + getOs());
        SystemProperties.dumpProperties();
    }
}
