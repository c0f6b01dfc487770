package com.belviza;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("false");
    public static final String LIBRARY_PACKAGE_NAME = "com.belviza";
    @Deprecated
    public static final String APPLICATION_ID = "com.belviza";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "D200";
    public static final int VERSION_CODE = 2;
    public static final String VERSION_NAME = "x5-0.9.2";
    // Fields from product flavor: D200
    public static final String DEVICE_MODEL = "D200";
}
