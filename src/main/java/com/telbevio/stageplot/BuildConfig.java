package com.telbevio.stageplot;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "com.telbevio.stageplot";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "2.00.01";
  public static final int VERSION_CODE = 20001;
}
