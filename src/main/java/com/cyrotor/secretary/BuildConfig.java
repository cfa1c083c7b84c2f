package com.cyrotor.secretary;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.cyrotor.secretary";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 281;
  public static final String VERSION_NAME = "0.1.280";
  public static final String API_BASE_URL = "https://backend.example";
}
