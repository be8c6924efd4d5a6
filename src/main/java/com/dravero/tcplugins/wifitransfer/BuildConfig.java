package com.dravero.tcplugins.wifitransfer;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.dravero.tcplugins.wifitransfer";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 98;
  public static final String VERSION_NAME = "4.4";
}
