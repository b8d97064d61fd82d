package com.renrilin.crashplan.android.contentproviders;

/**
 * Using this class because there isn't a nice way to handle SQLite Booleans in a result set
 */
public class SQLiteBoolean {
    /**
     * SQLite has no boolean type. These are the string forms of the stored 1 and 0, for use as
     * selection args.
     */
    public static final String TRUE = "1";
    public static final String FALSE = "0";
}
