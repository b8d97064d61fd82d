package com.renrilin.validation.rules;

import com.renrilin.logging.Logger;
import com.renrilin.utils.Time;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * A utility class for credit card validation.
 */

public class CreditCardRule {

    private static final Logger log = Logger.getLogger(CreditCardRule.class.getName());

    // Constants
    public static final String EXPIRATION_SHORT_PATTERN = "MMyy";
    public static final String EXPIRATION_LONG_PATTERN = "MMyyyy";

    /**
     * Validates a credit card number using the Luhn checksum.
     * 
     * @param ccNum the number to validate
     * @return true if valid, false otherwise
     */
    public static boolean isValidNumber(String ccNum) {
        try {
            int mulAdd = 0;
            int mulVal = 0;
            int exchangeNumber = 0;

            /* Declare array to hold original number and another to hold the multiplied out version */
            ArrayList<Integer> digits = new ArrayList<Integer>();
            // A null number throws NullPointerException, which is not caught here. An empty string
            // has no digits and so returns false.
            int len = ccNum.length();
            if (len == 0) {
                return false;
            }

            /* Start with the next to last digit and moving left,take each number, multiply it by */
            /* 2, split that result into individual digits, and add them up (16 x 2 = 32, 3 + 2 = 5) */
            /* Then, add together the total sum of every other digit in the original number that you */
            /* didn't double and add it to the total sum from doubled-digits. If the final total is */
            /* evenly divisible by 10, the number is (more than likely) valid */
            for (int i = len - 2; i >= 0; i = i - 2) {
                // Any non-digit character, such as a space or dash, makes parseInt throw
                // NumberFormatException, and the method returns false.
                digits.add(new Integer(Integer.parseInt("" + ccNum.charAt(i)) * 2));
            }

            for (int i = 0; i <= digits.size() - 1; i++) {
                int _value = 0;
                Integer number = digits.get(i);
                // A doubled digit is at most 18, so this just adds its two digits, e.g. 16 becomes
                // 1 + 6 = 7.
                if (number.intValue() > 9) {
                    int _numLength = number.toString().length();
                    for (int m = 0; m < _numLength; m++) {
                        _value = _value + Integer.parseInt("" + number.toString().charAt(m));
                    }
                } else {
                    _value = number;
                }
                mulVal = mulVal + _value;
            }

            // The undoubled digits start at the last digit and take every second digit going left.
            for (int k = len - 1; k >= 0; k = k - 2) {
                int val = Integer.parseInt("" + ccNum.charAt(k));
                mulAdd = mulAdd + val;
            }

            // For example, with "79927398713" the doubled digits sum to 2+7+6+4+9 = 28 and the
            // rest sum to 3+7+9+7+9+7 = 42. The total of 70 divides by 10, so the number is valid.
            exchangeNumber = mulVal + mulAdd;

            if ((exchangeNumber % 10) == 0) {
                return true;
            } else {
                return false;
            }
        } catch (NumberFormatException nfe) {
            return false;
        }
    }

    /**
     * Determines if an expiration date is valid by being after right now, but during this month<br>
     * <br>
     * ie: if right now is 5/2008 and a card expires 4/2008, that's invalid<br>
     * ie: if right now is 5/2008 and a card expires 5/2008, that's valid<br>
     * ie: if right now is 5/2008 and a card expires 5/2009, that's valid<br>
     */
    public static boolean isValidExpiration(String expDate, String dateFormat) {
        try {
            // convert the string into a date which is the first day of the month itself
            Date exp = Time.parseDateFromString(dateFormat, expDate);

            // get the last day of the month being declared as the expiration
            Calendar cExpDate = Calendar.getInstance();
            cExpDate.setTime(exp);
            // This follows the real month length, e.g. 29 for a leap-year February.
            int maxDaysOfExpMonth = cExpDate.getActualMaximum(Calendar.DAY_OF_MONTH);

            // convert the exp date to the last day of the month
            cExpDate.set(Calendar.DAY_OF_MONTH, maxDaysOfExpMonth);

            // convert to the end of the day, after which the card actually expires
            exp = Time.getEndOfDayDatePart(cExpDate.getTime(), false);
            cExpDate.setTime(exp);

            // is the expiration date after right now?
            Date now = Time.getNow();
            // Strictly before the end of the expiry month's last day, so a card is still valid
            // during its whole expiry month.
            return now.before(cExpDate.getTime());

        } catch (ParseException e) {
            // Only ParseException is turned into false. dateFormat is expected to be a pattern
            // such as EXPIRATION_SHORT_PATTERN.
            log.trace("Invalid expiration format, must be " + dateFormat + " (" + expDate + "). " + e.getMessage());
            return false;
        }
    }
}
