package com.renrilin.auth;

/**
 * A permission or license string that cannot be read. Unchecked: callers of
 * PermissionUtils.prefix/getValue neither catch nor declare it.
 */
public class ParseException extends RuntimeException {

    private static final long serialVersionUID = -6470178226457093518L;

    public ParseException(String message) {
        super(message);
    }

    public ParseException(String message, Throwable cause) {
        super(message, cause);
    }
}
