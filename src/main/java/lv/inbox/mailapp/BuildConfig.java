package lv.inbox.mailapp;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "eu.inbox.mailapp";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "eu";
  public static final int VERSION_CODE = 210068002;
  public static final String VERSION_NAME = "6.8.2";
}
