package wallet.keystore;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "wallet.keystore";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 134;
  public static final String VERSION_NAME = "1.0.54";
}
