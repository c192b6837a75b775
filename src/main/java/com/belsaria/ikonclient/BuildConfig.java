package com.belsaria.ikonclient;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "eu.divus.optimav2";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "divus";
    public static final int VERSION_CODE = 20;
    public static final String VERSION_NAME = "2.0.0";
}
