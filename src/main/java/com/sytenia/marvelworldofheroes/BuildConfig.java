package com.sytenia.marvelworldofheroes;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.sytenia.marvelworldofheroes";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 1384548;
    public static final String VERSION_NAME = "0.12.0";
}
