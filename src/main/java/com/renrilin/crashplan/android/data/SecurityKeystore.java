/*
 * Keeps the app's secrets, both in memory fields and in an obscured preferences bucket: a data
 * key, a secure data key, a private password and per-device custom keys. Each store method sets
 * the memory copy and writes the preference, each hold method sets only memory, and the remove
 * methods clear both. The getters combine the two sources in differing orders, and reset drops
 * only the memory copies.
 */
package com.renrilin.crashplan.android.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.renrilin.backup.DataKey;
import com.renrilin.backup.SecureDataKey;
import com.renrilin.crashplan.android.util.CPLog;
import com.renrilin.crashplan.android.util.ObscuredSharedPreferences;
import com.renrilin.crashplan.android.util.Utils;

import java.util.HashMap;
import java.util.Map;

public class SecurityKeystore {
	private String TAG = getClass().getSimpleName();

	ObscuredSharedPreferences prefs;
	private DataKey transientDataKey;
	private SecureDataKey transientSecureDataKey;
	private String transientPrivatePassword;
	private Map<Long, DataKey> transientCustomKeys;
	
	private SecurityKeystore(Context context) {
		prefs = Utils.getObscuredPrefs(context, "obscuredPrefsBucket", Context.MODE_PRIVATE);
		transientCustomKeys = new HashMap<Long, DataKey>();
	}
	
	/**
	 * Each call builds a new instance with an empty in-memory map over the same preferences bucket
	 * name.
	 */
	public static SecurityKeystore initialize(Context context) {
		return new SecurityKeystore(context);
	}

	public void storeDatakey(final DataKey datakey) {
		CPLog.d(TAG, "Storing data key");
		transientDataKey = datakey;
		save("preferencesDataKey", transientDataKey.encode(), prefs);
	}
	
	/**
	 * The persisted key wins; the transient key is returned only when nothing is saved under
	 * preferencesDataKey.
	 */
	public DataKey getDatakey() {
		DataKey retVal = transientDataKey;
		
		String keyString = prefs.getString("preferencesDataKey", null);
		if (keyString != null) {
			retVal = new DataKey(keyString);
		}
		if (retVal == null) {
			CPLog.w(TAG, "getDatakey(): DATA KEY IS NULL - it was not found in the key store or as transient data!");
		}
		
		return retVal;
	}

	public void storeSecureDataKey(final SecureDataKey secureDataKey) {
		CPLog.d(TAG, "Storing secure data key");
		transientSecureDataKey = secureDataKey;
		save("preferencesSecureDataKey", transientSecureDataKey.toProperty(), prefs);
	}
	
	/**
	 * As in getDatakey, the persisted property wins, and the transient key's property serves only
	 * as the default when nothing is saved.
	 */
	public SecureDataKey getSecureDataKey() {
		String defaultProperty = transientSecureDataKey != null ? transientSecureDataKey.toProperty() : null;
		String keyString = prefs.getString("preferencesSecureDataKey", defaultProperty);
		if (keyString == null) {
			CPLog.w(TAG, "getSecureDataKey(): DATA KEY STRING IS NULL - it was not found in the key store or as transient data!");
		}
		
		return SecureDataKey.fromProperty(keyString);
	}

	public void storePrivatePassword(final String password) {
		transientPrivatePassword = password;
		save("preferencesPrivatePassword", password, prefs);
	}
	
	public void removePrivatePassword() {
		transientPrivatePassword = null;
		remove("preferencesPrivatePassword", prefs);
	}

	public void holdPrivatePassword(final String password) {
		transientPrivatePassword = password;
	}

	/**
	 * Unlike the key getters, the in-memory password wins here, so a held password overrides a
	 * persisted one.
	 */
	public String getPrivatePassword() {
		String retVal = transientPrivatePassword != null ? transientPrivatePassword : prefs.getString("preferencesPrivatePassword", null);
		if (retVal == null) {
			CPLog.w(TAG, "getPrivatePassword(): PASSWORD IS NULL - it was not found in the key store or as transient data!");
		}
		
		return retVal;
	}

	/**
	 * Persisted under a preference key ending in the device guid, so each device keeps its own
	 * key; for example, guid 7 uses preferencesCustomKey_7.
	 */
	public void storeCustomKey(final long guid, final DataKey customKey) {
		transientCustomKeys.put(guid, customKey);
		save("preferencesCustomKey_" + guid, customKey.encode(), prefs);
	}
	
	public void holdCustomKey(final long guid, final DataKey customKey) {
		transientCustomKeys.put(guid, customKey);
	}

	public void removeCustomKey(final long guid) {
		transientCustomKeys.remove(guid);
		remove("preferencesCustomKey_" + guid, prefs);
	}

	/**
	 * The in-memory key is used first, and preferences are read only when none is held. If neither
	 * source has a key, the result is null and a warning is logged.
	 */
	public DataKey getCustomKey(final long guid) {
		DataKey retVal = transientCustomKeys.get(guid);
		
		String keyString = retVal == null ? prefs.getString("preferencesCustomKey_" + guid, null) : null;
		if (keyString != null) {
			retVal = new DataKey(keyString);
		} else {
			retVal = transientCustomKeys.get(guid);
		}
		
		if (retVal == null) {
			CPLog.w(TAG, "getCustomKey(): DATA KEY IS NULL - it was not found in the key store or as transient data!");
		}
		
		return retVal;
	}
	
	/**
	 * commit writes synchronously, so the value is already saved when the store methods return.
	 */
	private void save(String prefKey, String prefValue, SharedPreferences prefs) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString( prefKey, prefValue);
		editor.commit();
	}
	
	private void remove(String prefKey, SharedPreferences prefs) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.remove( prefKey);
		editor.commit();
	}

	/*
	 * Clears only the secrets held in memory; persisted preferences are left untouched.
	 */
	public void reset() {
		transientDataKey = null;
		transientSecureDataKey = null;
		transientPrivatePassword = null;
		transientCustomKeys.clear();
	}
}
