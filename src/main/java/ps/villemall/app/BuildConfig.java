package ps.villemall.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ps.villemall.app";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.0.8";
  public static final int VERSION_CODE = 9;

  public static final String STORE_HOST = "shop.example";
  public static final String STORE_PATH = "/";
  public static final String STORE_ID = "6";
  public static final String STORE_URL = "https://shop.example/";
}
