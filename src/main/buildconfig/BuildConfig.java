package ro.rensavex.app;

public final class BuildConfig {
  public BuildConfig() {
  }

  public static final boolean DEBUG = false;

  public static final String APPLICATION_ID = "ro.rensavex.app";

  public static final String BUILD_TYPE = "release";

  public static final int VERSION_CODE = 9;

  public static final String VERSION_NAME = "0.10-beta";

  public static final String API_BASE_URL = "${api.base.url}";
}
