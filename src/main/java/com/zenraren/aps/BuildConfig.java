package com.zenraren.aps;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.zenraren.apsplus";
  public static final String BUILD_TYPE = "release";
  // Fields from default config.
  public static final String FLAVOR = "mcdiapsplus";
  public static final int VERSION_CODE = 18;
  public static final String VERSION_NAME = "2.1.19";
}
