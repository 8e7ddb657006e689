package com.draratra.admin.loglib;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String LIBRARY_PACKAGE_NAME = "com.draratra.admin.loglib";
  public static final String BUILD_TYPE = "debug";
}
