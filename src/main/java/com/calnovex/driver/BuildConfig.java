package com.calnovex.driver;

public final class BuildConfig {
  public static final boolean DEBUG = true;
}
