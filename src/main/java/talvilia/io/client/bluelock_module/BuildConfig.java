package talvilia.io.client.bluelock_module;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "talvilia.io.client.bluelock_module";
  public static final String BUILD_TYPE = "release";
  public static final String DOOR_LOCK_IV = "DOOR_LOCK_IV_PLACEHOLDER";
  public static final String DOOR_LOCK_KEY = "DOOR_LOCK_KEY_PLACEHOLDER";
}
