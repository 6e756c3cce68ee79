package com.telsalio.idm.android;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.telsalio.idm.android";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "0.5.5";
  public static final int VERSION_CODE = 10;
}
