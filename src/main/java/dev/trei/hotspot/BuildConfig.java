package dev.trei.hotspot;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "dev.trei.hotspot";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 4939;
  public static final String VERSION_NAME = "2026.10.27";
  public static final boolean ROOT_CONTROLS_ENABLED = true;
}
