package ru.obnomex.android;

public final class BuildConfig {

    public static final boolean DEBUG = Boolean.parseBoolean("true");

    public static final String APPLICATION_ID = "ru.obnomex.android";

    public static final String BUILD_TYPE = "debug";

    public static final String VERSION_NAME = "1.0.0";

    public static final int VERSION_CODE = 1;

    public static final String UPDATE_MANIFEST_URL = "${update.manifest.url}";

}
