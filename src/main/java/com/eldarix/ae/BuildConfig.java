package com.eldarix.ae;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.eldarix.proficienttrader";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "flavorproficienttrader";
  public static final int VERSION_CODE = 1930;
  public static final String VERSION_NAME = "1.5";

  public static final String API_VERSION = "2.5";

  public static final String BUILD_DATE = "Mon Dec 10 11:55:50 UTC 2018";

  public static final int BUILD_VERSION = 1930;

  public static final String ONE_SIGNAL_APP_ID = "ONE_SIGNAL_APP_ID_PLACEHOLDER";

  public static final boolean TEST_DOUBLECLICK = true;
}
