package com.solberix.optimus;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.solberix.optimuspe";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "pe";
  public static final int VERSION_CODE = 40300;
  public static final String VERSION_NAME = "v4.3.0-pe";
}
