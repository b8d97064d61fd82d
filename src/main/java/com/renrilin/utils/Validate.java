package com.renrilin.utils;

import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.validation.rules.CreditCardRule;
import com.renrilin.validation.rules.EmailRule;
import com.renrilin.validation.rules.InetAddressRule;
import com.renrilin.validation.rules.PhoneNumberRule;

import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import net.sf.json.JSON;
import net.sf.json.JSONArray;
import net.sf.json.JSONNull;
import net.sf.json.JSONObject;

/**
 * A set of utilities for performing validation.
 */
public class Validate
{

    /**
     * Suffix added to a key to hold the unfiltered value. filterMap writes these keys and
     * getRawParam reads them.
     */
    private static final String RAW_SUFFIX = "...raw";

    /**
     * Filter a single string for XSS attacks
     *
     * @param s
     * @return
     */
    public static String filter(String s)
    {
        return XSSFilter.filter(s);
    }

    /**
     * Filter a single string for XSS attacks
     *
     * @param s
     * @return
     */
    public static String filterNoEncode(String s)
    {
        return XSSFilter.filter(s);
    }

    /**
     * Currently this is intended to use with maps filled with String values.  It will check the values
     * of the provided map for XSS attacks and 'filter' them.
     *
     * @param m The map of values to be filtered.  The keys will not be filtered.
     * @return A new map equal to the given map but with filtered values.
     */
    @SuppressWarnings("unchecked")
    public static Map filterMap(Map m)
    {
        return filterMap(m, false);
    }

    /**
     * Currently this is intended to use with maps filled with String values.  It will check the values
     * of the provided map for XSS attacks and 'filter' them.
     *
     * @param m       The map of values to be filtered.  The keys will not be filtered.
     * @param addRaw  Whether or not to add raw values to the map.
     * @return A new map equal to the given map but with filtered values.
     */
    @SuppressWarnings("unchecked")
    public static Map filterMap(Map m, boolean addRaw)
    {
        // A new map is built and the input map is left untouched. Keys are copied without
        // filtering.
        Map rv = new HashMap();
        for (Object k : m.keySet())
        {
            Object o = m.get(k);
            Object orig = o;
            // Nested maps always get raw entries, whatever addRaw is here. Values that are not
            // maps, strings or lists, including null, are copied as they are.
            if (o instanceof Map)
                o = filterMap((Map)o, true);
            else if (o instanceof String)
                o = filter((String)o);
            else if (o instanceof List)
                o = filterList((List)o);

            // A raw entry is added only when filtering changed the value. For example, "a<b>c"
            // stores "ac" under k and "a<b>c" under k + "...raw".
            if (addRaw && !LangUtils.equals(orig, o))
                rv.put(k+RAW_SUFFIX, orig);
            rv.put(k, o);
        }
        return rv;
    }

    /**
     * Currently this is intended to use with List filled with String values.  It will check the values
     * of the provided List for XSS attacks and 'filter' them.
     *
     * @param l The List of values to be filtered.
     * @return A new List equal to the given List but with filtered values.
     */
    @SuppressWarnings("unchecked")
    public static List filterList(List l)
    {
        // Filters a copy, so the caller's list keeps its original elements. Lists get no raw
        // entries, but maps inside them do.
        List rv = new LinkedList(l);
        ListIterator rvIter = rv.listIterator();
        while (rvIter.hasNext())
        {
            Object o = rvIter.next();
            if (o instanceof Map)
                o = filterMap((Map)o, true);
            else if (o instanceof String)
                o = filter((String)o);
            else if (o instanceof List)
                o = filterList((List)o);
            rvIter.set(o);
        }
        return rv;
    }

    public static JSONObject filterJSON(JSONObject json)
    {
        // A null JSON object filters to null rather than to an empty object.
        if (json.isNullObject())
            return null;

        JSONObject rv = new JSONObject();
        for (Object key : json.keySet())
        {
            Object value = json.get(key);
            if (value instanceof String)
            {
                String orig = (String)value;
                String filteredString = filter(orig);
                rv.put(key, filteredString);
            }
            else if (value instanceof JSON)
            {
                // The cast selects the JSON overload. That overload dispatches on the runtime
                // type, so nested objects, arrays and nulls each reach their own handler.
                rv.put(key, filterJSON((JSON)value));
            }
            else
            {
                // Numbers, booleans and other non-string values are copied without filtering.
                rv.put(key, value);
            }
        }
        return rv;
    }

    public static JSONArray filterJSON(JSONArray json)
    {
        JSONArray rv = new JSONArray();
        for (Object value : json)
        {
            if (value instanceof String)
            {
                String orig = value.toString();
                String filteredString = filter(orig);
                rv.add(filteredString);
            }
            else if (value instanceof JSON)
            {
                rv.add(filterJSON((JSON)value));
            }
            else
            {
                rv.add(value);
            }
        }
        return rv;
    }

    public static JSONNull filterJSON(JSONNull json) {
        return null;
    }

    public static JSON filterJSON(JSON json)
    {
        JSON rv;
        // Any JSON type other than object, array or null throws.
        if (json instanceof JSONObject)
            rv = filterJSON((JSONObject)json);
        else if (json instanceof JSONArray)
            rv = filterJSON((JSONArray)json);
        else if (json instanceof JSONNull)
            rv = filterJSON((JSONNull)json);
        else
            throw new DebugRuntimeException("Unhandled JSON type " + json.getClass());
        return rv;
    }

    /**
     * Records an error if a param is not 1 char or longer
     */
    public static String requiredString(String key, Map params, Map errors)
    {
        String value = getParam(key, params);
        // Every error is recorded by putting the key under itself. Repeated failures for one field
        // therefore leave a single entry.
        if (value == null || value.length() < 1) errors.put(key, key);
        return value;
    }


    /**
     * Records an error if a param does not exist or doesn't meet length requirements.
     */
    public static String requiredString(String key, Map params, Map errors, int minLength, int maxLength)
    {
        String value = getParam(key, params);
        // Bounds are inclusive and apply to the trimmed value. A blank value counts as missing
        // even when minLength is 0. With 2..4, "ab" and "abcd" pass, while "a" and "abcde" fail.
        if (value == null || value.length() < minLength || value.length() > maxLength) errors.put(key, key);
        return value;
    }

    public static String optionalString(String key, Map params, Map errors)
    {
        String value = getParam(key, params);
        return value;
    }


    public static String optionalString(String key, Map params, Map errors, int minLength, int maxLength)
    {
        String value = getParam(key, params);
        // A missing value is not an error. Only a present value outside the bounds is.
        if (value != null && (value.length() < minLength || value.length() > maxLength)) errors.put(key, key);
        return value;
    }


    public static String optionalString(String key, String value, Map params, Map errors)
    {
        String paramValue = getParam(key, params);
        // value is the fallback returned when the param is missing or blank.
        return (paramValue != null) ? paramValue : value;
    }

    /**
     * Returns the parsed value, or false and records an error if the value is missing.
     */
    public static boolean requiredBoolean(String key, Map params, Map errors)
    {
        boolean result = false;
        String value = getParam(key, params);
        if(value == null)
        {
            errors.put(key, key);
        }else {
            // "on" is what an HTML checkbox submits when ticked. Any text other than "true",
            // ignoring case, parses to false without recording an error.
            if("on".equals(value)) value = "true";
            result = Boolean.valueOf(value);
        }

        return result;
    }

    /**
     * @param defaultValue value to use if the param is missing.
     */
    public static boolean optionalBooleanWithDefault(String key, Map params, Map errors, boolean defaultValue)
    {
        boolean result = defaultValue;
        String value = getParam(key, params);
        if(value != null)
        {
            if("on".equals(value)) value = "true";
            result = Boolean.valueOf(value);
        }

        return result;
    }

    /**
     * Does not record an error if the value does not exist, just returns null.
     * Should be used when a boolean can't be assumed, either to false or true.
     */
    public static Boolean optionalBoolean(String key, Map params, Map errors)
    {
        Boolean result = null;
        String value = getParam(key, params);
        if (value != null && value.length() > 0)
        {
            if("on".equals(value)) value = "true";
            result = Boolean.valueOf(value);
        }

        return result;
    }

    public static Timestamp requiredDate(String key, Map params, Map errors)
    {
        return requiredDate(key, "MM/dd/yyyy", params, errors);
    }

    public static Timestamp requiredDate(String key, String format, Map params, Map errors)
    {
        Date date = null;
        String value = getParam(key, params);
        if (value == null) errors.put(key, key);
        else
        {
            try
            {
                date = Time.parseDateFromString(format, value);
            }
            catch (Exception e)
            {
                errors.put(key, key);
            }
        }
        // If parsing returns null without throwing, null is returned and no error is recorded.
        return (date != null) ? new Timestamp(date.getTime()) : null;
    }

    public static Timestamp optionalDate(String key, Map params, Map errors)
    {
        return optionalDate(key, "MM/dd/yyyy", params, errors);
    }

    public static Timestamp optionalDate(String key, String format, Map params, Map errors)
    {
        Timestamp timestamp = null;
        String value = getParam(key, params);
        if (value != null)
        {
            try
            {
                Date date = Time.parseDateFromString(format, value);
                // A null parse result returns null at once, without recording an error.
                if(date == null)
                    return null;
                timestamp = new Timestamp(date.getTime());
            }
            catch (Exception e)
            {
                errors.put(key, key);
            }
        }
        return timestamp;
    }

    public static String optionalTime(String key, Map params, Map errors)
    {
        String timestamp = null;
        String temp = getParam(key, params);
        if (temp != null && temp.length() > 0)
        {
            try
            {
                Time.parseDateFromString("HH:mm", temp);
                // The parse only checks that the text reads as HH:mm. This length check also
                // rejects longer text, and the original string is returned, not a parsed value.
                if (temp.length() > 5) throw new Exception("Length cannot be greater than 5");
                timestamp = temp;
            }
            catch (Exception e)
            {
                errors.put(key, key);
            }
        }
        return timestamp;
    }

    public static int requiredInt(String key, Map params, Map errors)
    {
        String value = getParam(key, params);
        int result = 0;
        try
        {
            // A missing value reaches parseInt as null and throws. It records an error just as
            // unparsable text does, and 0 is returned in both cases.
            result = Integer.parseInt(value);
        }
        catch (Exception e)
        {
            errors.put(key, key);
        }
        return result;
    }

    public static long requiredLong(String key, Map params, Map errors)
    {
        String value = getParam(key, params);
        long result = 0;
        try
        {
            result = Long.parseLong(value);
        }
        catch (Exception e)
        {
            errors.put(key, key);
        }
        return result;
    }

    public static Long optionalLong(String key, Map params, Map errors)
    {
        Long result = null;
        String value = getParam(key, params);

        if(value != null)
        {
            try
            {
                result = Long.valueOf(value);
            }
            catch (Exception e)
            {
                errors.put(key, key);
            }
        }
        
        return result;
    }

    public static int requiredInt(String key, Map params, Map errors, int min, int max)
    {
        String value = getParam(key, params);
        int result = 0;
        try
        {
            result = Integer.parseInt(value);
            // Bounds are inclusive. An out-of-range value records an error but is still returned,
            // so "15" with 1..10 returns 15.
            if (result < min || result > max) errors.put(key, key);
        }
        catch (Exception e)
        {
            errors.put(key, key);
        }
        return result;
    }

    public static Integer optionalInt(String key, Map params, Map errors)
    {
        Integer result = null;
        String value = getParam(key, params);

        if(value != null)
        {
            try
            {
                result = Integer.valueOf(value);
            }
            catch (Exception e)
            {
                errors.put(key, key);
            }
        }
        return result;
    }

    public static int optionalIntWithDefault(String key, Map params, Map errors, int defaultVal)
    {
        // A present but unparsable value records an error and still yields defaultVal.
        Integer result = optionalInt(key, params, errors);
        return result != null ? result.intValue() : defaultVal;
    }

    public static Integer optionalInt(String key, Map params, Map errors, int min, int max)
    {
        Integer result = null;
        String value = getParam(key, params);

        if(value != null)
        {
            try
            {
                result = Integer.valueOf(value);
                // Parses the same param again only to apply the range check. An out-of-range value
                // records an error yet is still returned.
                requiredInt(key, params, errors, min, max);
            }
            catch (Exception e)
            {
                errors.put(key, key);
            }
        }
        return result;
    }

    public static double requiredDouble(String key, Map params, Map errors)
    {
        String value = getParam(key, params);
        double result = 0;
        try
        {
            // Double.parseDouble throws on null, so a missing value lands in the catch, records an
            // error and returns 0.
            result = Double.parseDouble(value);
        }
        catch (Exception e)
        {
            errors.put(key, key);
        }
        return result;
    }

    public static Double optionalDouble(String key, Map params, Map errors)
    {
        Double result = null;
        String value = getParam(key, params);

        if(value != null)
        {
            try
            {
                result = Double.valueOf(value);
            }
            catch (Exception e)
            {
                errors.put(key, key);
            }
        }
        return result;
    }

    public static float requiredFloat(String key, Map params, Map errors, float min, float max)
    {
        String value = getParam(key, params);
        float result = 0;
        try
        {
            result = Float.parseFloat(value);
            // Bounds are inclusive. An out-of-range value records an error but is still returned.
            if (result < min || result > max) errors.put(key, key);
        }
        catch (Exception e)
        {
            errors.put(key, key);
        }
        return result;
    }

    public static Float optionalFloat(String key, Map params, Map errors)
    {
        Float result = null;
        String value = getParam(key, params);

        if(value != null)
        {
            try
            {
                result = Float.valueOf(value);
            }
            catch (Exception e)
            {
                errors.put(key, key);
            }
        }
        return result;
    }

    /**
     * Returns the trimmed param value, or null if it is missing or blank.
     */
    public static String getParam(String key, Map params)
    {
        String value;
        Object o = params.get(key);
        // Array values go through ArrayUtils.toString. Any other non-null value uses its own
        // toString.
        if (o instanceof Object[])
        {
            value = ArrayUtils.toString((Object[])o);
        }
        else if (o != null)
        {
            value = o.toString();
        }
        else value = null;

        if (value != null)
        {
            // Values are trimmed and a blank one becomes null, so every caller treats "  " as
            // missing.
            value = value.trim();
            if (value != null && value.length() == 0) value = null;
        }

        return value;
    }

    /**
     * Get the raw param value with the ...raw suffix if it exists.  If not, the
     * normal value will be returned.
     */
    public static String getRawParam(String key, Map params)
    {
        String rawKey = key + RAW_SUFFIX;
        // The raw key exists only when filterMap changed the value. Otherwise this falls back to
        // the stored value, which was left unchanged.
        String value = getParam(rawKey, params);
        if (value == null)
            value = getParam(key, params);
        return value;
    }


    /**
     * Validates that the given string is present and is a valid phone number per {@link PhoneNumberRule}.
     */
    public static String requiredPhoneNumber(String key, Map params, Map errors)
    {
        String phoneNumber = requiredString(key, params, errors);
        // Only a present value is checked against the rule. A missing one already has its error
        // from requiredString.
        if (phoneNumber != null && !PhoneNumberRule.isValidNumber(phoneNumber)) errors.put(key, key);
        return phoneNumber;
    }

    /**
     * Validates that the given string is present and is a valid email address per {@link EmailRule}.
     */
    public static String requiredEmailAddress(String key, Map params, Map errors)
    {
        String email = requiredString(key, params, errors);
        if (email != null)
        {
            // A missing value repeats the error requiredString already put, so the entry stays the
            // same.
            if(!EmailRule.isValidEmail(email))errors.put(key, key);
        }
        else errors.put(key, key);
        return email;
    }

    /**
     * Validates that the given string is present and is a valid credit card number.
     *
     * @return String - the input string
     */
    public static String requiredCreditCardNumber(String key, Map params, Map errors)
    {
        String number = requiredString(key, params, errors);
        if (number != null && !CreditCardRule.isValidNumber(number)) errors.put(key, key);
        return number;
    }

    /**
     * Validates that the given credit card expiration date is present and valid.
     *
     * @param key The key of the Credit Card expire date field
     * @param params The parameter mapped to the Validation Parameters
     * @param errors The errors mapped to the Validation Errors
     * @param pattern The Date/Time pattern used to validate the date
     *
     * @return String - the input string
     */
    public static String requiredCreditCardExpireDate(String key, Map params, Map errors, String pattern)
    {
        String exp = requiredString(key, params, errors);
        // pattern is passed through unchanged to CreditCardRule.
        if (exp != null && !CreditCardRule.isValidExpiration(exp, pattern)) errors.put(key, key);
        return exp;
    }

    /**
     * Returns a String representing either an IP address or a hostname.
     *
     * @param key The name of the property used to retrieve the IP address from the passed in Map.
     * @param params Map to search for the IP address.
     * @param errors Map where errors are stored for future reporting.
     * @param required Indicates if this is a required field or not.
     * @param portRequired Indicates if a port is required in the address.
     * @param allIpsAllowed Indicates if the all-IPs address is acceptable.
     * @param localhostAllowed Indicates if localhost is acceptable.
     * @return String representing a IP address or hostname.
     */
    public static String getInetAddress(String key, Map params, Map errors, boolean required, boolean portRequired, boolean allIpsAllowed, boolean localhostAllowed)
    {
        String address = optionalString(key, params, errors);
        if(LangUtils.hasValue(address))
        {
            // Only a value accepted by LangUtils.hasValue is trimmed and checked. The returned
            // string is the trimmed form, not the raw param.
            address = InetAddressRule.getTrimmedHostPort(address);
            if(!InetAddressRule.isValidAddress(address, portRequired, allIpsAllowed, localhostAllowed))
                errors.put(key, key);
        }
        else if(required)
        {
            // An absent address is an error only when required is set.
            errors.put(key, key);
        }
        return address;
    }
}
