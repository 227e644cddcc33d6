package com.altarel.camlink;

/**
 * Compile-time build constants.
 */
public final class BuildConfig {

    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "com.altarel.cam.staging";
    public static final String BUILD_TYPE = "debug";
    public static final String FLAVOR = "staging";
    public static final int VERSION_CODE = 22;
    public static final String VERSION_NAME = "1.3.5-staging";

    public static final String BLACKLINE_BASE_URL = "https://dev.vendor.example";
}
