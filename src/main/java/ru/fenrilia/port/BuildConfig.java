package ru.fenrilia.port;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.sneakysneaky.port";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 1988;
  public static final String VERSION_NAME = "1.0.4";
  public static final boolean REPORT = false;
}
