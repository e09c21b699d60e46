package org.braletia.game;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.example.thoraok";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 29906870;
    public static final String VERSION_NAME = "0.3.0";

    public static final int DATA_VERSION = 4;
}
