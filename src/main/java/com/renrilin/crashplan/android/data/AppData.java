/*
 * Gathers shared constants: intent extra names, loader ids, `SharedPreferences` key names, two
 * preference bucket names and a security-type enum. It also holds one mutable static flag,
 * `connectivity`. `CrashPlanApplication.isNetworkConnected` ANDs that flag with the real network
 * state, so setting it false makes the app report no network.
 */
package com.renrilin.crashplan.android.data;

public class AppData {

  public static final String  EXTRAS_UPDATE_ALL_ON_ENTRY      = "updateAll";

  /**
   * Loader ids are negative and distinct; they must stay unique among loaders started on the same
   * `LoaderManager`, or one loader's id would reuse another's.
   */
  public static final int     LOADER_ID_DEVICES_LIST          = -2;
  public static final int     LOADER_ID_DOWNLOADS_LIST        = -1;
  public static final int     LOADER_ID_DESTINATIONS_LIST     = -3;

  public static final String  PREFERENCES_EMAIL               = "preferencesEmail";
  public static final String  PREFERENCES_PASSWORD            = "preferencesPassword";
  public static final String  PREFERENCES_REMEMBER_ME         = "preferencesRememberMe";
  public static final String  PREFERENCES_PRIVATE_PASSWORD    = "preferencesPrivatePassword";
  public static final String  PREFERENCES_CUSTOM_KEY          = "preferencesCustomKey_";
  public static final String  PREFERENCES_GUID                = "preferencesGuid";
  public static final String  PREFERENCES_GUID_URL_MAPPING    = "preferencesGuidUrlMapping";
  /**
   * A `String.format` template; formatting with 42 gives "URL_FOR_GUID_42".
   */
  public static final String  PREFERENCES_GUID_URL_KEY_TEMPLATE = "URL_FOR_GUID_%s";
  public static final String  PREFERENCES_CPC_GUID            = "preferencesCpcGuid";
  /**
   * A prefix, not a full key: `setAccountGuid` appends the account, so "acct1" becomes
   * "preferencesAccountGuid_acct1".
   */
  public static final String  PREFERENCES_ACCOUNT_GUID        = "preferencesAccountGuid_";
  public static final String  PREFERENCES_REMEMBER_DEVICE_KEY = "preferencesRememberDeviceKey";
  public static final String  PREFERENCES_FILE_DATA           = "preferencesFileData";
  public static final String  PREFERENCES_FILE_USER_AUTH      = "preferencesUserAuth";
  public static final String  PREFERENCES_DATA_KEY            = "preferencesDataKey";
  public static final String  PREFERENCES_SECURE_DATA_KEY     = "preferencesSecureDataKey";
  public static final String  PREFERENCES_USER_ID             = "userId";
  public static final String  PREFERENCES_USER_KEY_TYPE       = "securityKeyType";
  public static final String  PREFERENCES_AUTH_DATE_KEY       = "preferencesAuthDateKey";
  public static final String  PREFERENCES_LOGIN_KEY           = "preferencesLoginKey";
  public static final String  PREFERENCES_SERVERCONFIG_PRIMARY_ADDRESS = "preferencesPrimaryServerAddress";
  public static final String  PREFERENCES_SERVERCONFIG_SECONDARY_ADDRESS = "preferencesSecondaryServerAddress";

  public static final String  PREFERENCES_LEGACY_JSON_DOWNLOADS_DATA_STATUS = "preferencesLegacyJsonDownloadsDataStatus";

  public static final String  PREFERENCES_LICENSE_PERMISSIONS = "preferencesLicensePermissions";

  public static final String  PREFERENCES_LICENSE_EXP_DATE    = "preferencesLicenseExpirationDate";

  public static final String  TEST_DEVICE_ID                  = "123456789012345";

  /**
   * `CrashPlanApplication` opens this bucket through `Utils.getPrefs` for most session values, and
   * the obscured bucket below through `Utils.getObscuredPrefs` for the password.
   */
  public static final  String DEFAULT_PREFS_BUCKET            = "defaultPrefsBucket";
  public static final  String OBSCURED_PREFS_BUCKET           = "obscuredPrefsBucket";

  public static enum SecurityType {
    AccountPassword, PrivatePassword, CustomKey
  }

  /*
   * Indicator for current access to android network state.
   */
  public static boolean connectivity = true;

}
