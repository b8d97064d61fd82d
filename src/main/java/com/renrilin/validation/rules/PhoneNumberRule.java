package com.renrilin.validation.rules;

public class PhoneNumberRule {
    private static final String UNITED_STATES = "US";
    private static final String CANADA = "CA";
    
    public static boolean isValidNumber(final String phoneNumber) {
        return isValidNumber(phoneNumber, UNITED_STATES);
    }
    
    
    public static boolean isValidNumber(final String phoneNumber, final String isoCountryCode) {
        boolean isValid = false;
        
        // A null number is invalid whatever the country code.
        if (phoneNumber != null) {
            if (UNITED_STATES.equals(isoCountryCode) || CANADA.equals(isoCountryCode)) {
                // kill all non-digits
                // WARNING: removing non-digits after doing a length check would screw up phone numbers with extra digits
                //          after a country code and/or inside the regular phone number
                String number = phoneNumber.replaceAll("\\D*", "");
                
                // strip anything that is obviously not a phone number before going forward
                // a US or Canadian number is either XXXYYYZZZZ or 1XXXYYYZZZZ
                if (number.matches("^1?\\d{10}$")) {
                    // This is 1 when an 11-digit number carries the leading country code, so the
                    // area code is read after it. For example, "16125551234" gives delta 1 and
                    // area code 612.
                    int lengthDelta = number.matches("^1.*") && number.length() == 11 ? 1 : 0;
                    
                    if (number.startsWith("0", lengthDelta)) {
                        // invalid area code
                    } else if (number.startsWith("1", lengthDelta)) {
                        // invalid area code
                    } else if (number.startsWith("411", lengthDelta)) {
                        // invalid area code -- information
                    } else if (number.startsWith("911", lengthDelta)) {
                        // invalid area code -- emergency
                    } else if (number.startsWith("555", lengthDelta + 3)) {
                        // 555 is used for test numbers
                    } else {
                        isValid = true;
                    }
                }
            } else {
                // no formatting is checked for countries other than USA and Canada
                isValid = true;
            }
        }
        
        return isValid;
    }
}
