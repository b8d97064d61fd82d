/*
 * accepted() puts each value under the key k, clears errors and runs the Validate check chosen by
 * the rule name. Any name not listed falls through to the address check. A value counts as
 * accepted only when that check left errors empty. Both maps are reused by every call within one
 * test.
 */
package com.renrilin.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import com.renrilin.validation.rules.CreditCardRule;

/** Each validation rule through Validate: an accepted value leaves no error, a refused one records its key. */
public class ValidateTest {

	private final Map<String, Object> params = new HashMap<String, Object>();
	private final Map<String, Object> errors = new HashMap<String, Object>();

	private boolean accepted(String value, String rule) {
		params.put("k", value);
		errors.clear();
		if (rule.equals("email")) {
			Validate.requiredEmailAddress("k", params, errors);
		} else if (rule.equals("phone")) {
			Validate.requiredPhoneNumber("k", params, errors);
		} else if (rule.equals("card")) {
			Validate.requiredCreditCardNumber("k", params, errors);
		} else if (rule.equals("expiry")) {
			Validate.requiredCreditCardExpireDate("k", params, errors, CreditCardRule.EXPIRATION_SHORT_PATTERN);
		} else {
			Validate.getInetAddress("k", params, errors, true, true, false, false);
		}
		return errors.isEmpty();
	}

	@Test
	public void email() {
		assertTrue(accepted("first.last+tag@mail.example.com", "email"));
		assertFalse(accepted("first..last@example.com", "email"));
		assertFalse(accepted("a@b@example.com", "email"));
		assertFalse(accepted("someone@localhost", "email"));
		assertFalse(accepted("   ", "email"));
	}

	@Test
	public void phone() {
		assertTrue(accepted("(612) 867-5309", "phone"));
		assertTrue(accepted("1-612-867-5309", "phone"));
		// Besides the 555 exchange, an area code of 911 or one starting with 0 is refused, as is a
		// number without an area code.
		assertFalse(accepted("612-555-1234", "phone"));
		assertFalse(accepted("911-867-5309", "phone"));
		assertFalse(accepted("012-867-5309", "phone"));
		assertFalse(accepted("867-5309", "phone"));
	}

	@Test
	public void creditCardNumber() {
		assertTrue(accepted("4111111111111111", "card"));
		// Differs from the accepted number only in its last digit.
		assertFalse(accepted("4111111111111112", "card"));
		assertFalse(accepted("4111-1111-1111-1111", "card"));
	}

	/** A card is valid through the whole of its expiry month and refused after it. */
	@Test
	public void creditCardExpiry() {
		SimpleDateFormat f = new SimpleDateFormat(CreditCardRule.EXPIRATION_SHORT_PATTERN);
		Calendar c = Calendar.getInstance();
		assertTrue(accepted(f.format(c.getTime()), "expiry"));
		// One month back from today is a month already over. Calendar clamps the day, so running
		// on the 31st still lands in the previous month.
		c.add(Calendar.MONTH, -1);
		assertFalse(accepted(f.format(c.getTime()), "expiry"));
		assertFalse(accepted("ab12", "expiry"));
	}

	@Test
	public void inetAddressIsTrimmedThenChecked() {
		assertTrue(accepted(" backup.example.com : 4242 ", "ip"));
		// Called on the value left in params by the accepted call above. It returns the address
		// with the outer spaces and those around the colon removed.
		assertEquals("backup.example.com:4242", Validate.getInetAddress("k", params, errors, true, true, false, false));
		assertFalse(accepted("localhost:4242", "ip"));
		assertFalse(accepted("backup.example.com", "ip"));
	}
}
