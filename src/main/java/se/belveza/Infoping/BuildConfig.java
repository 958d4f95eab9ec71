package se.belveza.Infoping;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "se.belveza.Infoping";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 118;
  public static final String VERSION_NAME = "3.26";
  public static final boolean FABRICS = true;
}
