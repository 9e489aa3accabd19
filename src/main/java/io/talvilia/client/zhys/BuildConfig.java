package io.talvilia.client.zhys;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "io.talvilia.client.zhys";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 400124;
  public static final String VERSION_NAME = "4.1.24";
}
