/*
 * Accepts an email address only if it splits on '@' into exactly two parts and both the local part
 * and the domain part pass their own length, dot-placement and character checks.
 */
package com.renrilin.validation.rules;

import com.renrilin.utils.LangUtils;

public class EmailRule {
    public static boolean isValidEmail(String email) {
        boolean isValid = false;
        if (LangUtils.hasValue(email)) {
            // There must be exactly one '@' with a part on each side. Otherwise the address is
            // rejected.
            String[] splitEmail = email.split("@", -1);
            // The -1 split limit keeps an empty trailing part, so "a@" yields two parts and then
            // fails on its empty domain.
            if (splitEmail.length == 2 && isValidLocalPart(splitEmail[0])) {
                isValid = isValidDomainPart(splitEmail[1]);
            }
        }

        return isValid;
    }

    private static boolean isValidLocalPart(String localPart) {
        if (LangUtils.hasValue(localPart) && !localPart.startsWith(".") && !localPart.endsWith(".") && localPart.indexOf("..") < 0
            && localPart.length() <= 64) {
            return localPart.matches("^[a-zA-Z0-9.!#$%*/?|^{}`~&'+=_-]+$");
        }

        return false;
    }

    private static boolean isValidDomainPart(String domainPart) {
        if (LangUtils.hasValue(domainPart) && !domainPart.startsWith(".") && !domainPart.endsWith(".") && domainPart.indexOf("..") < 0
            && domainPart.length() <= 255) {
            // Rewrites a trailing .museum to .mus so that six-letter top-level name fits the
            // two-to-four letter limit below, e.g. art.museum becomes art.mus and matches.
            domainPart = domainPart.replaceAll("\\.museum$", ".mus");
            return domainPart.matches("^[a-zA-Z0-9.-]+\\.[a-zA-Z]{2,4}$");
        }

        return false;
    }

}
