package com.telroto.lightcontrol;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.telroto.lightcontrol";
  public static final String BUILD_TYPE = "release";
  public static final String PRODUCT_NAME = "lampapp";
  public static final int VERSION_CODE = 199;
  public static final String VERSION_NAME = "1.1.199";
  public static final String BUILD_TIME = "2022-03-03 23:47:59";
}
