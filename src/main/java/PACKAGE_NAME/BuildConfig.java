package PACKAGE_NAME;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.funrize.game.client";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "gp";
  public static final int VERSION_CODE = 920;
  public static final String VERSION_NAME = "4.77.920";
  // Field from build type: release
  // Field from product flavor: gp
}
