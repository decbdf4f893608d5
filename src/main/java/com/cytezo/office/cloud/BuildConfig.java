package com.cytezo.office.cloud;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("false");
    public static final String APPLICATION_ID = "com.cytezo.office.cloud";
    public static final String BUILD_TYPE = "release";
    public static final boolean OFFLINE_FIXTURE = Boolean.parseBoolean("false");
    public static final int VERSION_CODE = 26;
    public static final String VERSION_NAME = "0.26.0";
    public static final String OFFICE_ORIGIN = "https://office.example";
}
