/*
 * Wraps android.util.Log so that every message gets the "[CPLog] " prefix and is dropped unless
 * its priority reaches a threshold read from AppConfig. The threshold is resolved from the
 * configured level name by the first call that checks it and is then kept in a static field, so
 * later changes to the configured level are not seen. The wtf variants emit only in a test
 * configuration, and then as error-level messages through e, so they still pass the same threshold
 * check.
 */
package com.renrilin.crashplan.android.util;

import android.util.Log;

import com.renrilin.crashplan.android.data.AppConfig;

/**
 * Defines some wrapper methods for android.util.Log logging.<br/>
 * These wrapper methods ensure that log messages are prefixed with the {@value #MSG_PREFIX} identifier.
 */
public class CPLog {
    private static final String TAG_PREFIX = "";
    private static final String MSG_PREFIX = "[CPLog] ";
    /**
     * Cached numeric threshold, null until the first canLog call fills it.
     */
    private static Integer level;

    public static void v(String tag, String msg) {
        if (canLog(Log.VERBOSE))
            Log.v(TAG_PREFIX + tag, MSG_PREFIX + msg);
    }

    public static void d(String tag, String msg) {
        if (canLog(Log.DEBUG))
            Log.d(TAG_PREFIX + tag, MSG_PREFIX + msg);
    }

    public static void i(String tag, String msg) {
        if (canLog(Log.INFO))
            Log.i(TAG_PREFIX + tag, MSG_PREFIX + msg);
    }

    public static void w(String tag, String msg) {
        if (canLog(Log.WARN))
            Log.w(TAG_PREFIX + tag, MSG_PREFIX + msg);
    }

    public static void e(String tag, String msg) {
        if (canLog(Log.ERROR))
            Log.e(TAG_PREFIX + tag, MSG_PREFIX + msg);
    }

    public static void wtf(String tag, String msg) {
        if (AppConfig.getInstance().isTest()) {
            msg = buildWtfLogMessage(msg);
            e(tag, msg);
        }
    }

    public static void v(String tag, String msg, Throwable tr) {
        if (canLog(Log.VERBOSE))
            Log.v(TAG_PREFIX + tag, MSG_PREFIX + msg, tr);
    }

    public static void d(String tag, String msg, Throwable tr) {
        if (canLog(Log.DEBUG))
            Log.d(TAG_PREFIX + tag, MSG_PREFIX + msg, tr);
    }

    public static void i(String tag, String msg, Throwable tr) {
        if (canLog(Log.INFO))
            Log.i(TAG_PREFIX + tag, MSG_PREFIX + msg, tr);
    }

    public static void w(String tag, String msg, Throwable tr) {
        if (canLog(Log.WARN))
            Log.w(TAG_PREFIX + tag, MSG_PREFIX + msg, tr);
    }

    public static void e(String tag, String msg, Throwable tr) {
        if (canLog(Log.ERROR))
            Log.e(TAG_PREFIX + tag, MSG_PREFIX + msg, tr);
    }

    public static void wtf(String tag, String msg, Throwable tr) {
        if (AppConfig.getInstance().isTest()) {
            msg = buildWtfLogMessage(msg);
            e(tag, msg, tr);
        }
    }

    /**
     * Surrounds the message with markers: for msg "x" the result is two tabs, "!!!", two tabs,
     * "x", two tabs, "!!!", two tabs. Because msg is passed as a format argument rather than as
     * the format, a % inside it is not read as a directive.
     */
    private static String buildWtfLogMessage(String msg) {
        String format = "\t\t!!!\t\t%1$s\t\t!!!\t\t";
        return String.format(format, msg);
    }

    private static boolean canLog(int levelId) {
        if (level == null) {
            level = toLevelInteger(AppConfig.getInstance().getLogLevel());
        }

        // Android priority constants rise from VERBOSE to ASSERT, so with level INFO a call to d
        // is skipped and a call to w is logged.
        return levelId >= level;
    }

    /**
     * Matches the name exactly and case-sensitively, and strLevel must be non-null. Any other
     * name, such as "info", yields ASSERT, which is above ERROR, so every v, d, i, w and e call is
     * then suppressed.
     */
    private static Integer toLevelInteger(String strLevel) {
        int levelId;
        if (strLevel.equals("VERBOSE"))
            levelId = Log.VERBOSE;
        else if (strLevel.equals("DEBUG"))
            levelId = Log.DEBUG;
        else if (strLevel.equals("INFO"))
            levelId = Log.INFO;
        else if (strLevel.equals("WARN"))
            levelId = Log.WARN;
        else if (strLevel.equals("ERROR"))
            levelId = Log.ERROR;
        else
            levelId = Log.ASSERT;
        return levelId;
    }
}
