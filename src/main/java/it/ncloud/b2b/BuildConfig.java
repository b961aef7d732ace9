package it.ncloud.b2b;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "it.ncloud.b2bportal";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 19;
  public static final String VERSION_NAME = "1.0";
  public static final String DIRECTORY_API_KEY = "YOUR_DIRECTORY_API_KEY";
}
