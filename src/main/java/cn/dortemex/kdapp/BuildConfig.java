package cn.dortemex.kdapp;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "cn.dortemex.kdapp";
  public static final String BUILD_TYPE = "release";
  public static final String UTSVersion = "38364633444235";
  public static final String OAK = "YOUR_APP_KEY";
  public static final int VERSION_CODE = 33126;
  public static final String VERSION_NAME = "3.3.126";
}
