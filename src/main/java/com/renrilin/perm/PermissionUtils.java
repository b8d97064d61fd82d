/*
 * Keeps a static registry from permission enum classes to their PREFIX strings, filled by init,
 * and uses it to turn permission strings back into enum constants, list every registered constant
 * and decide whether granted permissions cover a required one. The registry is plain static
 * collections shared by all callers with no locking, so init should finish before lookups run on
 * other threads. PREFIX fields and values() methods are read by reflection on each use.
 */
package com.renrilin.perm;

import com.renrilin.auth.IPermission;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.logging.Logger;
import com.renrilin.utils.LangUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class is not with thread protection.
 *
 */
public class PermissionUtils {

    public static final Logger log = Logger.getLogger(PermissionUtils.class.getName());

    /**
     * Grows across init calls and is never cleared, so every later call re-registers all names
     * seen so far.
     */
    private static final List<String> classNames = new ArrayList<String>();

    private static final Map<Class, String> permissionClasses = new HashMap<Class, String>();

    /**
     * The IPermission interface itself is skipped if passed. The first class that fails to load or
     * lacks a usable PREFIX stops the loop, leaving earlier entries registered.
     */
    public static void init(final Class... classes) {
        for (Class cls : classes) {
            String className = cls.getName();
            if (!className.equals(IPermission.class.getName())) {
                classNames.add(className);
            }
        }

        String s = null;
        try {
            for (String className : classNames) {
                s = className;
                Class c = Class.forName(className);
                String value = PermissionUtils.prefix(c);
                permissionClasses.put(c, value);
            }
        } catch (final Exception e) {
            throw new DebugRuntimeException("Invalid Permissions Class: class=" + s, e);
        }
    }

    public static void init(Map<Class, String> pClasses) {
        permissionClasses.putAll(pClasses);
    }

    public static IPermission getPermission(final String permissionString) {
        IPermission p = null;
        if (LangUtils.hasValue(permissionString)) {
            String permPrefix = permissionString;
            // The prefix is cut at the last dot only when the string has at least two dots:
            // "admin.org.read" gives "admin.org", while "admin" and "admin.read" are compared
            // whole.
            int fi = permissionString.indexOf(".");
            int li = permissionString.lastIndexOf(".");
            if (li > fi && fi > 0) {
                permPrefix = permissionString.substring(0, li);
            }

            // HashMap key order is unspecified and the first class whose prefix matches, ignoring
            // case, wins. The prefix is re-read by reflection rather than taken from the map's
            // value.
            for (final Class c : permissionClasses.keySet()) {
                final String prefix = prefix(c);
                if (permPrefix.equalsIgnoreCase(prefix)) {
                    // ParseException must be unchecked, as this method declares no throws, so a
                    // matching prefix with no matching constant propagates an exception instead of
                    // returning null.
                    p = getValue(c, permissionString);
                    break;
                }
            }
        }
        return p;
    }

    public static String getPermissionString(final IPermission p) {
        String permissionString = null;
        if (p != null) {
            permissionString = p.getValue();
        }
        return permissionString;
    }

    public static List<IPermission> getAllPermissions() {
        List<IPermission> permissions = new ArrayList<IPermission>();
        // The list order follows the map's key order, then each enum's declaration order.
        for (Class c : permissionClasses.keySet()) {
            for (IPermission permission : values(c)) {
                permissions.add(permission);
            }
        }
        return permissions;
    }

    public static IPermission getLoginPermission(String appCode) {
        // For app code "Web" this looks up "admin.web.login", whose prefix is "admin.web"; a null
        // code throws NullPointerException.
        String permissionString = "admin." + appCode.toLowerCase() + ".login";
        return getPermission(permissionString);
    }

    /**
     * A null required permission is always authorized; a null list, or one where no entry matches,
     * is not, and null entries are skipped. An entry matches when it equals the required one or
     * its value covers it as is, then with the first "all" removed, then with the first "hosted"
     * removed.
     */
    public static boolean isAuthorized(final IPermission requiredPermission, final List<IPermission> permissions) {
        boolean authorized = true;
        if (requiredPermission != null) {
            if (permissions != null) {
                for (final IPermission permission : permissions) {
                    String requiredPermissionName = requiredPermission.getValue();
                    if (permission != null) {
                        String permissionName = permission.getValue();
                        if (permission.equals(requiredPermission) || covers(permissionName, requiredPermissionName)) {
                            return authorized;
                        } else {
                            // replaceFirst takes a regex but "all" is literal here;
                            // "admin.org.all" becomes "admin.org.", which covers "admin.org.read".
                            String all = permissionName.replaceFirst("all", "");
                            if (permission.equals(requiredPermission) || covers(all, requiredPermissionName)) {
                                return authorized;
                            } else {
                                // Works on the original value, not the one with "all" removed, so
                                // each removal is tried on its own.
                                String hosted = permissionName.replaceFirst("hosted", "");
                                if (permission.equals(requiredPermission)
                                    || covers(hosted, requiredPermissionName)) {
                                    return authorized;
                                }
                            }
                        }

                    }
                }
                // no granted permission covers the required one
                authorized = false;
            } else {
                authorized = false;
            }
        }

        return authorized;
    }

    /**
     * A granted permission covers a required one when both are equal or the required one lies below the granted one
     * in the dotted permission hierarchy.
     */
    private static boolean covers(final String granted, final String required) {
        // An empty value, as left when a granted value was exactly "all", covers nothing.
        if (granted.length() == 0) {
            return false;
        }
        if (required.equals(granted)) {
            return true;
        }
        // The trailing dot makes "admin.org" cover "admin.org.read" but not "admin.organize".
        final String base = granted.endsWith(".") ? granted : granted + ".";
        return required.startsWith(base);
    }

    /**
     * A null string gives None.NONE whatever enum is passed, and a non-enum class gives null.
     * Values are matched ignoring case.
     */
    public static IPermission getValue(final Class<? extends IPermission> c, final String s)
        throws com.renrilin.auth.ParseException {
        try {
            IPermission value = null;
            if (c.isEnum()) {

                if (s == null) {
                    value = C42PermissionBase.None.NONE;
                } else {
                    try {
                        IPermission[] values = values(c);
                        for (IPermission v : values) {
                            value = v;
                            if (value.getValue().equalsIgnoreCase(s)) {
                                return value;
                            }
                        }
                        throw new com.renrilin.auth.ParseException("Unrecognized permission; "
                            + C42PermissionBase.class.getSimpleName() + "=" + s);
                    } catch (final Throwable t) {
                        // When no constant matches, the ParseException thrown just above lands
                        // here as this one's cause, and the outer catch rethrows that inner
                        // exception. Any other failure here leaves a non-ParseException cause and
                        // ends as DebugRuntimeException.
                        throw new com.renrilin.auth.ParseException("Unrecognized permission; "
                            + C42PermissionBase.class.getSimpleName() + "=" + s, t);
                    }
                }
            }
            return value;
        } catch (final Exception e) {
            if (e.getCause() instanceof com.renrilin.auth.ParseException) {
                throw (com.renrilin.auth.ParseException) e.getCause();
            }
            throw new DebugRuntimeException(
                "Invalid Permissions class; must be an enum that implements IPermission.", e);
        }
    }

    public static IPermission[] values(final Class<? extends IPermission> c) {
        final List<IPermission> list = new ArrayList<IPermission>();
        try {
            if (c.isEnum()) {
                // Calls the enum's static values() by reflection, which returns constants in
                // declaration order; a non-enum class or a reflection failure ends as
                // DebugRuntimeException.
                final Method m = c.getMethod("values", (Class[]) null);
                final Object[] permissions = (Object[]) m.invoke(null, (Object[]) null);
                for (final Object o : permissions) {
                    if (o instanceof IPermission) {
                        final IPermission p = (IPermission) o;
                        list.add(p);
                    }
                }
            } else {
                throw new DebugRuntimeException("Invalid Permissions class: " + c.getName() + "; must be an enum.");
            }
        } catch (final Exception e) {
            throw new DebugRuntimeException("Invalid Permissions class; error: " + e.getMessage(), e);
        }

        return list.toArray(new IPermission[list.size()]);
    }

    public static String prefix(final Class<? extends IPermission> c) throws com.renrilin.auth.ParseException {
        String s = null;
        try {
            // getDeclaredField sees only fields declared on c itself, not inherited ones; any
            // failure reading PREFIX, or a value that is not a String, is rethrown as
            // ParseException.
            final Field prefix = c.getDeclaredField("PREFIX");

            if (prefix == null) {
                throw new com.renrilin.auth.ParseException("Invalid Permissions Class; no PREFIX field defined: class="
                    + s);
            }

            final Object o = prefix.get(null);
            if (!(o instanceof String)) {
                throw new com.renrilin.auth.ParseException(
                    "Invalid Permissions Class; no PREFIX defined as String: class=" + s);
            }

            s = (String) o;
        } catch (final Exception e) {
            throw new com.renrilin.auth.ParseException("Invalid Permissions Class: class=" + s, e);
        }
        return s;
    }
}
