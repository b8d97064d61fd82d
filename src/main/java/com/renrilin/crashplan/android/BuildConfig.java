package com.renrilin.crashplan.android;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.renrilin.crashplan.android";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "green";
  public static final int VERSION_CODE = 133;
  public static final String VERSION_NAME = "5.2.1";
}
