package com.talnerix.meetcity;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.talnerix.gomeetcity";
  public static final String BUILD_TYPE = "releaseProduction";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 80;
  public static final String VERSION_NAME = "1.4.40";
  public static final String FIREBASE_DB = "production";
  public static final int INVITE_WAIT_TIME = 180;
  public static final int NOTIFICATION_HIDE_TIME = 8;
  public static final boolean SHOW_CHECKIN_ME_BUTTON = false;
  public static final boolean SHOW_FOURSQUARE_USAGE = false;
  public static final int SNACKBAR_TIME = 8;
  public static final int TIME_PICKER_MINUTE_BIAS = 10;
  public static final int TIME_PICKER_MINUTE_STEPS = 5;
  public static final int USER_DOESNOT_RUN_APP_MORE_MAX = 72;
  public static final int USER_DOESNOT_RUN_APP_MORE_MIN = 71;
}
