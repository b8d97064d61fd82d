/*
 * Holds a validation outcome: a pass flag, an optional error message and an optional result
 * object, all set only in the constructor. equals and hashCode use all three fields, while
 * toString leaves out the result object.
 */
package com.renrilin.crashplan.android.validate;

public class ValidateResult<T> {
	private boolean isValid;
	private String errorMsg;
	private T result;

	/**
	 * @param isValid
	 *            - Whether or not validation occurred correctly
	 * @param errorMsg
	 *            - Optional msg if validation did not succeed
	 * @param resultObj
	 *            - Optional object representing result of validation
	 */
	public ValidateResult(boolean isValid, String errorMsg, T resultObj) {
		this.isValid = isValid;
		this.errorMsg = errorMsg;
		result = resultObj;
	}

	public boolean isValid() {
		return isValid;
	}

	public String getErrorMsg() {
		return errorMsg;
	}

	public T getResult() {
		return result;
	}

	@Override
	public String toString() {
		return "ValidateResult [isValid=" + isValid + ", errorMsg=" + errorMsg + "]";
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((errorMsg == null) ? 0 : errorMsg.hashCode());
		// 1231 and 1237 are the values Boolean.hashCode gives for true and false.
		result = prime * result + (isValid ? 1231 : 1237);
		result = prime * result + ((this.result == null) ? 0 : this.result.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Comparing exact classes means an instance never equals an instance of a subclass, which
		// keeps equals symmetric.
		if (getClass() != obj.getClass())
			return false;
		ValidateResult<?> other = (ValidateResult<?>) obj;
		if (errorMsg == null) {
			if (other.errorMsg != null)
				return false;
		} else if (!errorMsg.equals(other.errorMsg))
			return false;
		if (isValid != other.isValid)
			return false;
		if (result == null) {
			if (other.result != null)
				return false;
		} else if (!result.equals(other.result))
			return false;
		return true;
	}
}
