/*
 * Turns raw user input into a password or custom key held by a SecurityKeystore. The two public
 * entries differ only in staySignedIn: persistSecret also writes the secret to preferences, while
 * holdSecretInMemory keeps it in memory only. Each call builds a one-off processor, validates the
 * input format, then writes the secret. Any result other than SUCCESS is thrown as a
 * UserSecretError carrying that code.
 */
package com.renrilin.crashplan.android.data;

import com.renrilin.backup.DataKey;
import com.renrilin.crashplan.android.model.Device;
import com.renrilin.crashplan.android.model.SecurityKeyType;

import java.io.UnsupportedEncodingException;

/**
 * Validates secrets entered by the user and places them in the SecurityKeystore.
 */
public class UserSecretInputProcessor {
	public static enum UserSecretInputType {
		PRIVATE_PASSWORD,
		CUSTOM_KEY_BASE_64,
		CUSTOM_KEY_PASSPHRASE;
	}
	
	/**
	 * Success marker returned by both steps; it must differ from every UserSecretError code (1 to
	 * 3).
	 */
	private static int SUCCESS = 42;
	
	private final SecurityKeystore keyStore;
	private final SecurityKeyType securityType;
	private final String rawUserInput;
	private final UserSecretInputType secretType;
	private final Device device;
	private final boolean staySignedIn;

	public static class UserSecretError extends Exception {
		// General catch-all
		public static final int GENERAL_ERROR = 1;

		// Passwords must be 8 to 56 chars long
		public static final int INVALID_LENGTH = 2;
		
		// Passphrases must be encodable as UTF-8
		public static final int PASSPHRASE_ENCODING_NOT_SUPPORTED = 3;

		private static final long serialVersionUID = 2886621133492382345L;

		/**
		 * One of the constants above, as returned by validation or storage.
		 */
		public final int errorCode;
		
		UserSecretError(int errorCode) {
			this.errorCode = errorCode;
		}
	}
		
	public static void persistSecret(final SecurityKeystore keyStore, final SecurityKeyType securityType, final String rawUserInput, 
			final UserSecretInputType secretType, final Device device) throws UserSecretError {
		setSecretInKeystore(keyStore, securityType, rawUserInput, secretType, device, true);
	}
	
	public static void holdSecretInMemory(final SecurityKeystore keyStore, final SecurityKeyType securityType, final String rawUserInput, 
			final UserSecretInputType secretType, final Device device) throws UserSecretError {
		setSecretInKeystore(keyStore, securityType, rawUserInput, secretType, device, false);
	}

	private static void setSecretInKeystore(final SecurityKeystore keyStore, final SecurityKeyType securityType, final String rawUserInput, 
			final UserSecretInputType secretType, final Device device, final boolean staySignedIn) throws UserSecretError {
		
		final UserSecretInputProcessor processor = new UserSecretInputProcessor(keyStore, securityType, rawUserInput, secretType, device, staySignedIn);

		// Validation runs first, so a badly formed secret never reaches the keystore.
		final int validateReturnCode = processor.validateInputFormat();
		if (validateReturnCode != SUCCESS) throw new UserSecretError(validateReturnCode);
		
		final int finalReturnCode = processor.setSecretInKeyStore();
		if (finalReturnCode != SUCCESS) throw new UserSecretError(finalReturnCode);
	}
	
	private UserSecretInputProcessor(final SecurityKeystore keyStore, final SecurityKeyType securityType, final String rawUserInput, 
			final UserSecretInputType secretType, final Device device, final boolean staySignedIn) {
		this.device = device;
		this.keyStore = keyStore;
		this.securityType = securityType;
		this.rawUserInput = rawUserInput;
		this.secretType = secretType;
		this.staySignedIn = staySignedIn;
	}
	
	/**
	 * Picks a code by secretType. Null input fails, a base-64 key must pass DataKey.isValid, a
	 * password of 7 characters gives INVALID_LENGTH while 56 passes, and a passphrase of any
	 * length passes. A null secretType falls through to GENERAL_ERROR.
	 */
	private int validateInputFormat() {
		int resultCode = UserSecretError.GENERAL_ERROR;

		if (this.rawUserInput == null) {
			resultCode = UserSecretError.GENERAL_ERROR;
		} else if (this.secretType == UserSecretInputType.CUSTOM_KEY_BASE_64) {
			if (DataKey.isValid(this.rawUserInput)) {
				resultCode = SUCCESS;
			} else {
				resultCode = UserSecretError.GENERAL_ERROR; 
			}
		} else if (this.secretType == UserSecretInputType.PRIVATE_PASSWORD) {
			if (this.rawUserInput.length() >= 8 && rawUserInput.length() <= 56) {
				resultCode = SUCCESS;
			} else {
				resultCode = UserSecretError.INVALID_LENGTH; 
			}
		} else if (this.secretType == UserSecretInputType.CUSTOM_KEY_PASSPHRASE) {
			resultCode = SUCCESS;
		}
		
		return resultCode;
	}
	
	/**
	 * securityType, not secretType, decides the target. A private password is stored or held, and
	 * a custom key is built from the input and stored or held under the device guid. Any other
	 * type returns GENERAL_ERROR.
	 */
	private int setSecretInKeyStore() {
		int returnCode = UserSecretError.GENERAL_ERROR;
		
		if (this.securityType == SecurityKeyType.PrivatePassword) {
			if (this.staySignedIn) {
				this.keyStore.storePrivatePassword(this.rawUserInput);
			} else {
				this.keyStore.holdPrivatePassword(this.rawUserInput);
			}
			
			returnCode = SUCCESS;
		} else if (this.securityType == SecurityKeyType.CustomKey) {
			DataKey customKey = null;
			
			if (this.secretType == UserSecretInputType.CUSTOM_KEY_PASSPHRASE) {
				try {
					customKey = createCustomKeyFromPassphrase(this.rawUserInput);
				} catch (UnsupportedEncodingException e) {
					// An encoding failure returns early, so no key is stored.
					returnCode = UserSecretError.PASSPHRASE_ENCODING_NOT_SUPPORTED;
					return returnCode;
				}
			} else if (this.secretType == UserSecretInputType.CUSTOM_KEY_BASE_64) {
				customKey = new DataKey(this.rawUserInput);
			}

			if (this.staySignedIn) {
				this.keyStore.storeCustomKey(this.device.getGuid(), customKey);
			} else {
				this.keyStore.holdCustomKey(this.device.getGuid(), customKey);
			}
			
			returnCode = SUCCESS;
		}
	
		return returnCode;
	}
	
	/**
	 * Encodes the passphrase as UTF-8 and passes the bytes through DataKey.extendOrTrim with the
	 * flag true before wrapping them in a DataKey.
	 */
	public static DataKey createCustomKeyFromPassphrase(final String passphrase) throws UnsupportedEncodingException {
		final byte[] keyBytes = DataKey.extendOrTrim(passphrase.getBytes("UTF-8"), true);
		return new DataKey(keyBytes);
	}
}
