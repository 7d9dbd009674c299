package com.vallenex.android.itvfusion;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "md.moldtelecom.multiscreen.android";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "moldThemeDefault";
  public static final int VERSION_CODE = -1;
  public static final String VERSION_NAME = "1.10.700-5691_d30390910";
  public static final String FLAVOR_branding = "mold";
  public static final String FLAVOR_theme = "themeDefault";
  public static final String GOOGLE_PLAY_SERVICES_VERSION = "17.0.0";
  public static final String VIDEO_NAME_PHONE = "";
  public static final String VIDEO_NAME_TABLET = "";
}
