package com.yx05.games;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.yx05.games";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 608;
  public static final String VERSION_NAME = "6.0.8";
}
