package com.beldedor.ads;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.beldedor.ads";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "studio";
  public static final int VERSION_CODE = 2033;
  public static final String VERSION_NAME = "2.0.33";

  public static final boolean QXXY_TRACE_FLAG = false;
  public static final boolean DEXLOADER = DEBUG || true;
  public static final boolean ADINFOUPLOAD = true;
}
