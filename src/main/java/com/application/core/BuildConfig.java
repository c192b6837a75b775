package com.application.core;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "eu.divus.optimav2";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "divus";
  public static final int VERSION_CODE = 55;
  public static final String VERSION_NAME = "2.0.55";
}
