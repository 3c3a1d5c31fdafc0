package cc.diffusion.progression.android;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "cc.diffusion.progression.android";
  public static final String BUILD_TYPE = "playstore";
  public static final String VERSION_NAME = "3.2.3";
  public static final long TIMESTAMP = 1619796457833L;
  public static final int VERSION_CODE = 673;
}
