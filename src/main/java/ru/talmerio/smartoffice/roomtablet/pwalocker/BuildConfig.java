package ru.talmerio.smartoffice.roomtablet.pwalocker;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");

  public static final String APPLICATION_ID = "ru.talmerio.smartoffice.roomtablet.pwalocker";

  public static final String BUILD_TYPE = "release";

  public static final int VERSION_CODE = 4;

  public static final String VERSION_NAME = "pwaLocker-1.0.4";
}
