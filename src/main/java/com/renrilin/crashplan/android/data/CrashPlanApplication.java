/*
 * Runs process-wide startup and then serves as the shared state holder for activities and
 * services. `onCreate` configures `AppConfig`, IPv4 preference, the media scanner, typefaces,
 * `StrictMode`, the keystore, the service manager and the initial network flag, in that order.
 * Most session values use lazy caching: a getter returns the in-memory field or falls back to
 * `SharedPreferences`, and a setter updates the field and commits to the default bucket. The
 * password goes to the obscured bucket instead. It also keeps the peer controller, a listener list
 * fed by `notifyApplicationEvent`, and the license, whose permissions are persisted as a
 * comma-joined string.
 */
package com.renrilin.crashplan.android.data;

import static com.renrilin.crashplan.android.data.AppData.*;

import android.annotation.TargetApi;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.StrictMode;

import com.ixlatra.common.OrgType;
import com.renrilin.backup.DataKey;
import com.renrilin.crashplan.android.application.ApplicationEvent;
import com.renrilin.crashplan.android.contentproviders.devices.DevicesManager;
import com.renrilin.crashplan.android.model.Device;
import com.renrilin.crashplan.android.model.SecurityKeyType;
import com.renrilin.crashplan.android.model.User;
import com.renrilin.crashplan.android.service.ServiceManager;
import com.renrilin.crashplan.android.service.peer.PeerController;
import com.renrilin.crashplan.android.service.peer.PeerService;
import com.renrilin.crashplan.android.util.CPLog;
import com.renrilin.crashplan.android.util.ObscuredSharedPreferences;
import com.renrilin.crashplan.android.util.Utils;
import com.renrilin.messaging.ILocation;
import com.renrilin.messaging.Location;
import com.renrilin.peer.Peer;
import com.renrilin.peer.RemotePeer;
import com.renrilin.peer.SecurePeerLocation;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * This singleton is used as the application access point for data that should be shared among
 * several activities and services.
 */
public class CrashPlanApplication extends Application {

  private final String TAG = getClass().getSimpleName();

  private SecurityKeystore keystore;
  private ServiceManager serviceMgr;

  private String email;
  /**
   * `rememberMe` is tri-state: null means not yet read from preferences, and `getRememberMePref`
   * fills it lazily.
   */
  private Boolean rememberMe;
  private String password;
  private Boolean rememberDeviceKey;
  private User user;
  private DataKey loginKey;

  private PeerController peerController;
  private Peer localPeer;


  /**
   * 1000*60*60*24 is 86,400,000 ms, computed in int range (below about 2.1 billion) and then
   * widened to long.
   */
  public static final long DEFAULT_REAUTH_INTERVAL = 1000*60*60*24;  // one day


  /**
   * Held only in memory; each process start resets it to the one-day default.
   */
  private long reauthorizeInterval = DEFAULT_REAUTH_INTERVAL;
  /**
   * Zero means not loaded; `getGuid` and `getCpcGuid` treat 0 as a cache miss and re-read
   * preferences.
   */
  private long cpcGuid = 0;
  private long guid = 0;

  private final boolean usingEmulator = true;

  public Typeface lightTypeface;
  public Typeface heavyTypeface;
  public Typeface boldTypeface;

  public byte[] lameOomPreventionBuffer;
  public MediaScannerConnection mediaScanner;

  public static ThreadPoolExecutor downloadThreadPool = null;


  /**
   * `notifyApplicationEvent` iterates this `ArrayList` directly, so a listener must not register
   * or unregister from inside `onEvent`; that would throw `ConcurrentModificationException`.
   */
  private List<ApplicationEventListener> eventListeners = new ArrayList<ApplicationEventListener>();

  @Override
  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  public void onCreate() {
    super.onCreate();

    // `AppConfig`'s resource getters read this static context, so it is set before anything else
    // in startup uses them.
    AppConfig.initialize(this);
    
    // Prefer ipv4
    System.setProperty("java.net.preferIPv4Stack", "true");
    // These properties steer `java.net` address selection for sockets opened afterwards, so they
    // are set before the service manager and peers start.
    System.setProperty("java.net.preferIPv6Addresses", "false");

    Utils.initStorageReceiver(this);

    // With a null client there are no scan callbacks, and `connect` binds asynchronously, so scans
    // must wait until the connection is up.
    mediaScanner = new MediaScannerConnection(this, null);
    mediaScanner.connect();

    // we use this as a flag
    rememberMe = null;

    // If one asset fails, the later typefaces in this block stay null: a failure on the second
    // leaves light set and heavy and bold null. Code using them must allow null.
    try {
      lightTypeface = Typeface.createFromAsset(getAssets(), "HelveticaNeueLTStdLt.otf");
      heavyTypeface = Typeface.createFromAsset(getAssets(), "HelveticaNeueLTStdHvCn.otf");
      boldTypeface = Typeface.createFromAsset(getAssets(), "HelveticaNeueLTStdBd.otf");
    } catch (Exception e) {
      CPLog.d(TAG, "!!!! TYPEFACES NULL!  You probably need to clean your build & restart Eclipse!");
    }

    lameOomPreventionBuffer = new byte[16 * 1024];

    // Relax StrictMode so that any operation is permitted on the calling thread
    if (AppConfig.getInstance().getSDKVersion() >= 11) {
      // SDK 11 is Honeycomb; `permitAll` lets disk and network work run on the calling thread
      // without `StrictMode` penalties.
      StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
      StrictMode.setThreadPolicy(policy);
    }

    keystore = SecurityKeystore.initialize(this);

    // Create service manager
    serviceMgr = new ServiceManager(PeerService.class, getApplicationContext(), 10000);

    // Initialze our network connected flag
    boolean networkConnected = false;
    // Captures network state only once, at launch; later changes arrive through
    // `setNetworkConnected`.
    ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
    if (connMgr != null) {
      // Any connected active network counts. If the system service is missing, the app starts as
      // disconnected.
      NetworkInfo active = connMgr.getActiveNetworkInfo();
      networkConnected = (active != null && active.isConnected());
    }
    // `networkConnected` stays null until this line, so both network methods below depend on
    // `onCreate` having run.
    this.networkConnected = new AtomicBoolean(networkConnected);

    CPLog.d(TAG, "Devices After Application created::");
    DevicesManager.logDevices(this);

  }

  public SecurityKeystore getKeystore() {
    return keystore;
  }

  public ServiceManager getServiceManger() {
    return serviceMgr;
  }

  public void setEmail(String email) {
    this.email = email;
    // The email is persisted only while remember-me is on; otherwise it lives in memory and is
    // lost when the process ends. Turning remember-me off does not delete an email already stored.
    if (getRememberMePref()) {
      SharedPreferences prefs = Utils.getPrefs(this, DEFAULT_PREFS_BUCKET, Context.MODE_PRIVATE);
      savePref(PREFERENCES_EMAIL, email, prefs);
    }
  }

  public String getEmail() {
    // Prefers the in-memory value, then the default bucket; returns null when neither has one.
    return email != null ? email : Utils.getPrefs(this, DEFAULT_PREFS_BUCKET, Context.MODE_PRIVATE).getString(PREFERENCES_EMAIL, null);
  }

  public void setPassword(String password) {
    this.password = password;
    if (getRememberMePref()) {
      // Unlike the email, the password goes to the obscured bucket, and `getPassword` reads it
      // back from there.
      ObscuredSharedPreferences prefs = Utils.getObscuredPrefs(this, OBSCURED_PREFS_BUCKET, Context.MODE_PRIVATE);
      savePref(PREFERENCES_PASSWORD, password, prefs);
    }
  }

  public String getPassword() {
    return password != null ? password : Utils.getObscuredPrefs(this, OBSCURED_PREFS_BUCKET, Context.MODE_PRIVATE).getString(PREFERENCES_PASSWORD, null);
  }

  public User getCurrentUser() {
    // Rebuilt lazily from the id and key type that `setUser` stored; a missing id defaults to 0.
    if (user == null) {
      SharedPreferences prefs = Utils.getPrefs(this, DEFAULT_PREFS_BUCKET, Context.MODE_PRIVATE);
      int userId = prefs.getInt(PREFERENCES_USER_ID, 0); 
      // A key type must already be stored by setUser. Without one, no user is returned.
      String keyTypeName = prefs.getString(PREFERENCES_USER_KEY_TYPE, "");
      if (!Utils.truthy(keyTypeName)) {
        return null;
      }
      // Throws `IllegalArgumentException` if the stored name no longer matches a `SecurityKeyType`
      // constant.
      SecurityKeyType keyType = SecurityKeyType.valueOf(keyTypeName); 
      user = new User(userId);
      user.setSecurityKeyType(keyType);
    }
    return user;
  }
  
  public void setUser(User user) {
    this.user = user;
    SharedPreferences prefs = Utils.getPrefs(this, DEFAULT_PREFS_BUCKET, Context.MODE_PRIVATE);
    // A null user removes both keys, so getCurrentUser cannot rebuild one afterwards.
    if (user == null) {
      prefs.edit().remove(PREFERENCES_USER_ID).commit();
      prefs.edit().remove(PREFERENCES_USER_KEY_TYPE).commit();
    } else {
      prefs.edit().putInt(PREFERENCES_USER_ID, user.getUserId()).commit();
      // Stores `name()`, which is exactly what `valueOf` in `getCurrentUser` needs to round-trip
      // the type.
      prefs.edit().putString(PREFERENCES_USER_KEY_TYPE, user.getSecurityKeyType().name()).commit();
    }
  }

  public DataKey getLoginKey( ){
    if (loginKey == null) {
      SharedPreferences prefs = Utils.getPrefs(this, DEFAULT_PREFS_BUCKET, Context.MODE_PRIVATE);
      String encodedKey = prefs.getString(PREFERENCES_LOGIN_KEY, ""); 
      if (Utils.truthy(encodedKey)) {
        // Decodes the string that `setLoginKey` wrote with `key.encode()`; an empty or missing
        // entry leaves the key null.
        loginKey = new DataKey(encodedKey);
      }
    }
    return loginKey;    
  }
 
  
  public void setLoginKey(DataKey key) {
    this.loginKey = key;
    SharedPreferences prefs = Utils.getPrefs(this, DEFAULT_PREFS_BUCKET, Context.MODE_PRIVATE);
    if (key == null) {
      prefs.edit().remove(PREFERENCES_LOGIN_KEY).commit();
    } else {
       prefs.edit().putString(PREFERENCES_LOGIN_KEY, key.encode()).commit(); 
    }
    
  }

  public boolean setRememberDeviceKeyPref(boolean remember) {
    SharedPreferences prefs = Utils.getPrefs(this, DEFAULT_PREFS_BUCKET, Context.MODE_PRIVATE);
    // The cache changes before the write, and the method returns `commit`'s result. A false return
    // means the disk write failed even though the in-memory value already changed.
    rememberDeviceKey = new Boolean(remember);
    return savePref(PREFERENCES_REMEMBER_DEVICE_KEY, remember, prefs);
  }

  public boolean getRememberDeviceKeyPref() {
    if (rememberDeviceKey == null) {
      SharedPreferences prefs = Utils.getPrefs(this, DEFAULT_PREFS_BUCKET, Context.MODE_PRIVATE);
      // Defaults to true when never saved.
      boolean remember = prefs.getBoolean(PREFERENCES_REMEMBER_DEVICE_KEY, true);
      rememberDeviceKey = new Boolean(remember);
    }
    return rememberDeviceKey;
  }

  public boolean setRememberMePref(boolean rememberMe) {
    SharedPreferences prefs = Utils.getPrefs(this, DEFAULT_PREFS_BUCKET, Context.MODE_PRIVATE);
    this.rememberMe = new Boolean(rememberMe);
    return savePref(PREFERENCES_REMEMBER_ME, rememberMe, prefs);
  }

  public boolean getRememberMePref() {
    if (rememberMe == null) {
      SharedPreferences prefs = Utils.getPrefs(this, DEFAULT_PREFS_BUCKET, Context.MODE_PRIVATE);
      // Defaults to true, so on a fresh install `setEmail` and `setPassword` persist until
      // `setRememberMePref(false)` is called.
      boolean remember = prefs.getBoolean(PREFERENCES_REMEMBER_ME, true);
      rememberMe = new Boolean(remember);
    }
    return rememberMe;
  }

  public long getLastAuthDate() {
    SharedPreferences prefs = Utils.getPrefs(this, DEFAULT_PREFS_BUCKET, Context.MODE_PRIVATE);
    // Returns 0 when no auth date was ever saved.
    return prefs.getLong(PREFERENCES_AUTH_DATE_KEY,0);
  }
  
  public synchronized void setLastAuthDate(long loginDate) {
    SharedPreferences prefs = Utils.getPrefs(this, DEFAULT_PREFS_BUCKET, Context.MODE_PRIVATE);
    savePref(PREFERENCES_AUTH_DATE_KEY, loginDate, prefs);
  }
  
  public int getLegacyJsonDownloadDataConversionState() {
    // state assumed when none has been stored
    int defaultConversionState = 1;
    SharedPreferences prefs = Utils.getPrefs(this, DEFAULT_PREFS_BUCKET, Context.MODE_PRIVATE);
    return prefs.getInt(PREFERENCES_LEGACY_JSON_DOWNLOADS_DATA_STATUS, defaultConversionState);
  }

  public boolean setLegacyJsonDownloadDataConversionState(int newMigrationState) {
    SharedPreferences prefs = Utils.getPrefs(this, DEFAULT_PREFS_BUCKET, Context.MODE_PRIVATE);
    return savePref(PREFERENCES_LEGACY_JSON_DOWNLOADS_DATA_STATUS, newMigrationState, prefs);
  }

  /**
   * These overloads each commit synchronously and return whether the write reached disk.
   */
  private boolean savePref(String prefKey, boolean prefValue, SharedPreferences prefs) {
    return prefs.edit().putBoolean(prefKey, prefValue).commit();
  }
  
  private boolean savePref(String prefKey, int prefValue, SharedPreferences prefs) {
    return prefs.edit().putInt(prefKey, prefValue).commit();
  }
  
  private boolean savePref(String prefKey, long prefValue, SharedPreferences prefs) {
    return prefs.edit().putLong(prefKey, prefValue).commit();
  }

  private boolean savePref(String prefKey, String prefValue, SharedPreferences prefs) {
    return prefs.edit().putString(prefKey, prefValue).commit();
  }

  public PeerController getPeerController() {
    return peerController;
  }

  public void setPeerController(PeerController peerController) {
    this.peerController = peerController;
  }

  public Peer getLocalPeer() {
    return localPeer;
  }

  public void setLocalPeer(Peer localPeer) {
    this.localPeer = localPeer;
  }

  public boolean isAuthenticated() {
    return false;
  }

  public long getReauthorizeInterval() {
    return reauthorizeInterval;
  }

  public void setReauthorizeInterval(long reauthInterval) {
    reauthorizeInterval = reauthInterval;
  }

  public long getGuid() {
    if (guid != 0) {
      return guid;
    }
    // Their GUID is stored offline
    SharedPreferences prefs = Utils.getPrefs(this, DEFAULT_PREFS_BUCKET, Context.MODE_PRIVATE);
    // A stored value of 0 (or none) leaves the cache at 0, so every later call reads preferences
    // again.
    guid = prefs.getLong(PREFERENCES_GUID, 0L);
    return guid;
  }

  public void setGuid(long guid) {
    SharedPreferences prefs = Utils.getPrefs(this, DEFAULT_PREFS_BUCKET, Context.MODE_PRIVATE);
    // Commits to preferences first, then updates the cache.
    prefs.edit().putLong(PREFERENCES_GUID, guid).commit();
    this.guid = guid;
  }

  public long getCpcGuid() {
    if (cpcGuid != 0) {
      return cpcGuid;
    }
    SharedPreferences prefs = Utils.getPrefs(this, DEFAULT_PREFS_BUCKET, Context.MODE_PRIVATE);
    cpcGuid = prefs.getLong(PREFERENCES_CPC_GUID, 0L);
    return cpcGuid;
  }

  public void setCPCGuid(long guid) {
    SharedPreferences prefs = Utils.getPrefs(this, DEFAULT_PREFS_BUCKET, Context.MODE_PRIVATE);
    prefs.edit().putLong(PREFERENCES_CPC_GUID, guid).commit();
    this.cpcGuid = guid;
  }

  /**
   * Get guid of peers based off account name/number.
   * 
   * @param account - name/number to search for
   * @return guid
   */
  public long getAccountGuid(final String account) {
    SharedPreferences prefs = Utils.getPrefs(this, DEFAULT_PREFS_BUCKET, Context.MODE_PRIVATE);
    String prefName = PREFERENCES_ACCOUNT_GUID + account;
    // Returns 0 for an account never stored; a null account builds the key
    // "preferencesAccountGuid_null".
    return prefs.getLong(prefName, 0L);
  }

  public void setAccountGuid(final String account, final long guid) {
    SharedPreferences prefs = Utils.getPrefs(this, DEFAULT_PREFS_BUCKET, Context.MODE_PRIVATE);
    String prefName = PREFERENCES_ACCOUNT_GUID + account;
    prefs.edit().putLong(prefName, guid).commit();
  }
  
  public ServerConfig getServerConfig() {
    SharedPreferences prefs = Utils.getPrefs(this, DEFAULT_PREFS_BUCKET, MODE_PRIVATE);
    String primary = prefs.getString(PREFERENCES_SERVERCONFIG_PRIMARY_ADDRESS, "");
    String secondary = prefs.getString(PREFERENCES_SERVERCONFIG_SECONDARY_ADDRESS, "");

    // Yields null unless a primary address is stored; the secondary may be passed as an empty
    // string.
    return Utils.truthy(primary) ? new ServerConfig(primary, secondary) : null;
  }
  
  public void setServerConfig(ServerConfig config) {
    SharedPreferences prefs = Utils.getPrefs(this, DEFAULT_PREFS_BUCKET, MODE_PRIVATE);
    String primaryAddress = null;
    String secondaryAddress = null;
    // A null config, or a null address, writes null. Per `SharedPreferences.Editor`, `putString`
    // with null removes the key, so `getServerConfig` then returns null.
    if(config != null){
      if(config.getPrimaryAddress() != null)
        primaryAddress = config.getPrimaryAddress().getFullAddress();
      if(config.getSecondaryAddress() != null)
        secondaryAddress = config.getSecondaryAddress().getFullAddress();
    }
    prefs.edit().putString(PREFERENCES_SERVERCONFIG_PRIMARY_ADDRESS, primaryAddress).commit();
    prefs.edit().putString(PREFERENCES_SERVERCONFIG_SECONDARY_ADDRESS, secondaryAddress).commit();
  }
  
  // /////////////////////////
  // Developer Helpers

  public boolean isUsingEmulator() {
    return usingEmulator;
  }

  /**
   * Utility method used by activities to get a reference to the CPC remote peer.
   * 
   * @return the CPC remote peer; null if there is no peer controller
   */
  public RemotePeer getCPC() {
    // Uses `getCpcGuid`, which is 0 until `setCPCGuid` has stored a value.
    return (peerController != null) ? peerController.getRemotePeer(getCpcGuid()) : null;
  }

  public void registerEventListener(ApplicationEventListener eventListener) {
    // `contains` uses `equals`, so registering the same listener twice has no effect.
    if (!eventListeners.contains(eventListener)) {
      eventListeners.add(eventListener);
    }
  }

  public void unregisterEventListener(ApplicationEventListener eventListener) {
    if (eventListeners.contains(eventListener)) {
      eventListeners.remove(eventListener);
    }
  }

  public void notifyApplicationEvent(ApplicationEvent event) {
    // Listeners run synchronously on the caller's thread, in registration order.
    for (ApplicationEventListener eventListener : eventListeners) {
      eventListener.onEvent(event);
    }
  }

  public static interface ApplicationEventListener {
    public void onEvent(ApplicationEvent event);
  }

  /**
   * Seeds the authority device from the configured CPC values if none is known yet.
   */
  public void initSocialNetwork() {

    // Seeding happens only when `DevicesManager` has no authority yet; an existing one is left
    // untouched.
    Device authority = DevicesManager.getAuthority(this);

    if (authority == null) { // populate online peers using configured CPC
                             // values

      // Determine CPC Secure Location
      if (AppConfig.getInstance().getOrgType() == OrgType.ENTERPRISE) {
        ServerConfig config = getServerConfig();
        if (config != null) {
          SecurePeerLocation cpcLocation = new SecurePeerLocation(AppConfig.getInstance().getCpcGuid(), config.getPrimaryAddress());
          authority = new Device(cpcLocation);
          authority.setPublicLocation(config.getSecondaryAddress());
        }
      } else {
        // Other org types build the location from the configured host resource and the port parsed
        // by `getCpcPort`.
        ILocation cpcLocation = new Location(AppConfig.getInstance().getCpcLocation(), AppConfig.getInstance().getCpcPort().intValue());
        SecurePeerLocation secureLocation = new SecurePeerLocation(AppConfig.getInstance().getCpcGuid(), cpcLocation);
        authority = new Device(secureLocation);
      }

      // Set the CPC GUID and add entry to DevicesProvider
      setCPCGuid(AppConfig.getInstance().getCpcGuid());

      // `authority` can be null here only on the enterprise path with no stored server config.
      if (authority != null) {
        authority.setName("CPC Seed");
        authority.setTransportPublicKeyRequestable(true);
        authority.setCpc(true);

        CPLog.d(TAG, "Init Devices with CPC Seed:" + authority);
        DevicesManager.setAuthority(this, authority);
      }

    }
  }

  private AtomicBoolean networkConnected;

  public void setNetworkConnected(boolean networkConnected) {
    CPLog.d(TAG, "Setting NetworkConnected:" + networkConnected);
    this.networkConnected.set(networkConnected);
  }

  /** The test mode's "Toggle connectivity" (AppData.connectivity) turned off also counts as no network. */
  public boolean isNetworkConnected() {
    // Both flags must be true: real connectivity and the `AppData.connectivity` override.
    return networkConnected.get() && AppData.connectivity;
  }

  private boolean forceReauth;

  public void setForceReauthorization(boolean b) {
    this.forceReauth = b;
  }

  /**
   * determines if a force reauth is required
   * 
   * @return boolean
   */
  public boolean forceReauthorization() {
    return forceReauth;
  }

  private License cpLicense;

  /**
   * @return the cpLicense
   */
  public License getLicense() {
    // A cached license wins; otherwise one is rebuilt only when a positive expiration date is
    // stored.
    if (cpLicense != null) {
      return cpLicense;
    }

    SharedPreferences prefs =  Utils.getPrefs(this, DEFAULT_PREFS_BUCKET, Context.MODE_PRIVATE);
    long expDateLong = prefs.getLong(PREFERENCES_LICENSE_EXP_DATE, 0);
    if (expDateLong > 0) {
      String[] perms = null;
      String permsString = prefs.getString(PREFERENCES_LICENSE_PERMISSIONS, "");
      if (Utils.truthy(permsString)) {
        // Splits on commas, so "a,b" becomes ["a","b"]; an empty stored string leaves `perms`
        // null.
        perms = permsString.split(",");
      }
      cpLicense = new License(new Date(expDateLong), perms);
    }
    return cpLicense;

  }

  /**
   * @param cpLicense the cpLicense to set
   */
  public void setLicense(License cpLicense) {
    this.cpLicense = cpLicense;

    SharedPreferences prefs =  Utils.getPrefs(this, DEFAULT_PREFS_BUCKET, Context.MODE_PRIVATE);
    
    if (Utils.truthy(cpLicense)) {
      // Without an expiration date only permissions are written, and `getLicense` rebuilds a
      // license only when a positive date is stored.
      if (Utils.truthy(cpLicense.getExpirationDate()) ) {        
        prefs.edit().putLong(PREFERENCES_LICENSE_EXP_DATE, cpLicense.getExpirationDate().getTime()).commit();
      }
      // `getLicense` later splits this string on commas to recover the array.
      prefs.edit().putString(PREFERENCES_LICENSE_PERMISSIONS, Utils.arrayAsString(cpLicense.getPermissions())).commit();
    }
    else {
      // Removing both keys makes `getLicense` return null once the cached field is also null.
      prefs.edit().remove(PREFERENCES_LICENSE_EXP_DATE).commit();
      prefs.edit().remove(PREFERENCES_LICENSE_PERMISSIONS).commit();
    }
    
  }
  
}
