package com.caltetor.mindfulpauseandroid;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.caltetor.mindfulpauseandroid";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "0.0.4";
  public static final int VERSION_CODE = 4;
}
