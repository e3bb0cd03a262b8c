package com.bririlix.arzoon;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.bririlix.arzoon.development";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "development";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0.0";
  public static final String HOME_URL = "https://dev.storefront.example/";
  public static final String PUSH_QA_PATH = "";
}
