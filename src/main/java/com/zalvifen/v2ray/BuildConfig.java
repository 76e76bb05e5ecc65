package com.zalvifen.v2ray;

public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String APPLICATION_ID = "com.zalvifen.v2ray";

  public static final String BUILD_TYPE = "release";

  public static final String FLAVOR = "sideload";

  public static final int VERSION_CODE = 476;

  public static final String VERSION_NAME = "26.2.4";

  public static final String APP_CHANNEL = "sideload";

  public static final String APP_ENV = "prod";

  public static final String GOOGLE_SERVER_CLIENT_ID = "YOUR_GOOGLE_SERVER_CLIENT_ID.apps.googleusercontent.com";

  public static final long PLAY_INTEGRITY_CLOUD_PROJECT_NUMBER = 0L;
}
