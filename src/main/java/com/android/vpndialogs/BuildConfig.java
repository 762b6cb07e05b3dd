package com.android.vpndialogs;

public final class BuildConfig {
  public final static boolean DEBUG = false;
}
