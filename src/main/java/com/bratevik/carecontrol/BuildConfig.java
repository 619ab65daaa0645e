package com.bratevik.carecontrol;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.bratevik.carecontrol.board.floating.ccf";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "fcb_ccf";
  public static final int VERSION_CODE = 35;
  public static final String VERSION_NAME = "4.20160713.205ec3";
}
