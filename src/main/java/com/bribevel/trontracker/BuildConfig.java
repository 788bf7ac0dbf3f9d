package com.bribevel.trontracker;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.bribevel.trontracker";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 1050241;
  public static final String VERSION_NAME = "0.1.5-24-g8db1f3f+";
}
