/*
 * Reads typed configuration values from the app's string resources and device build fields through
 * one shared instance. `initialize` stores a static `Context` that every resource getter reads, so
 * it must run before any of those getters. Each call re-reads and re-parses its resource, so a
 * badly formatted value throws from `decode`, `valueOf` or `OrgType.valueOf` on every call. The
 * `Build` getters do not use the context.
 */
package com.renrilin.crashplan.android.data;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.ixlatra.common.OrgType;
import com.renrilin.crashplan.android.R;
import com.renrilin.crashplan.android.util.CPLog;

public class AppConfig {

  private final String TAG = getClass().getName();

  // /////////////////////////////////////////////////////////
  // Singleton Stuff

  private static AppConfig instance = null;

  /**
   * @param c - must be an Activity or Application
   */
  public static void initialize(Context c) {
    context = c;
  }

  /**
   * Creates the instance on first call and returns the same one afterwards; it holds no state, so
   * all reads go through the static `context`.
   */
  public static AppConfig getInstance() {
    if (instance == null)
      instance = new AppConfig();
    return instance;
  }

  // /////////////////////////////////////////////////////////
  // static Stuff

  private static Context context;

  // /////////////////////////////////////////////////////////
  // Non-Static Stuff
  private AppConfig() {
  }

  public Integer getCpcPort() {
    // `Integer.decode` accepts decimal, `0x`/`#` hex and leading-zero octal, so "0x1F90" yields
    // 8080; non-numeric text throws `NumberFormatException`.
    return Integer.decode(context.getString(R.string.cpc_port));
  }

  public boolean isTest() {
    // if defined and valid, set test to true
    boolean b = context.getString(R.string.is_test).equalsIgnoreCase("true");
    return b;
  }

  public String getCpcLocation() {
    String s = context.getString(R.string.cpc_location);
    return s;
  }

  public long getCpcGuid() {
    // Unlike `decode`, `Long.valueOf` parses decimal only.
    long gid = Long.valueOf(context.getString(R.string.cpc_guid));
    return gid;
  }

  public Integer getListenPort() {
    return Integer.decode(context.getString(R.string.listen_port));
  }

  public OrgType getOrgType() {
    String s = context.getString(R.string.org_type);
    // The resource must match an `OrgType` constant name exactly, or `valueOf` throws
    // `IllegalArgumentException`.
    OrgType ot = OrgType.valueOf(s);
    return ot;
  }

  public long getCPVersion() {
    return Long.valueOf(context.getString(R.string.cp_version));
  }

  public long getCPMinVersion() {
    return Long.valueOf(context.getString(R.string.cp_min_version));
  }

  public int getNodeUpdateTimeoutSeconds() {
    return Integer.valueOf(context.getString(R.string.node_update_timeout_in_seconds));
  }

  public int getSDKVersion() {
    return Build.VERSION.SDK_INT;
  }

  public String getOSRelease() {
    return Build.VERSION.RELEASE;
  }

  public String getModelName() {
    return Build.MODEL;
  }

  public String getLogLevel() {
    return context.getString(R.string.log_level);
  }

  public String getRequiredPermission() {
    return "admin.backup.hosted";
  }

  public String getAppVersion() {
    String s = "Unknown";
    try {
      // On any lookup failure the error is logged and "Unknown" is returned.
      s = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA).versionName;
    } catch (Exception ex) {
      CPLog.e(TAG, "AboutActivity version not found! EX: " + ex.getMessage());
    }
    return s;
  }
}
