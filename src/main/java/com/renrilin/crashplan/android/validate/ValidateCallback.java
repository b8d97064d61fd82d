/*
 * Receives a ValidateResult once validation finishes, whether it passed or failed.
 */
package com.renrilin.crashplan.android.validate;

public interface ValidateCallback<T> {
	public void onValidated(ValidateResult<T> result);
}
