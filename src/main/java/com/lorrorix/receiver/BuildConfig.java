package com.lorrorix.receiver;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.lorrorix.receiver";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "full";
  public static final int VERSION_CODE = 352;
  public static final String VERSION_NAME = "1.0.170";
  public static final boolean FAIRPLAY_BUILD = true;
  public static final boolean PLAY_BUILD = false;
}
