package com.tencent.supernba2024;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.tencent.supernba2024";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 1722;
  public static final String VERSION_NAME = "1.19020.1722.0";
}
