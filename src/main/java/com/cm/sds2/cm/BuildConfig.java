package com.cm.sds2.cm;

public final class BuildConfig {
  public final static boolean DEBUG = false;
}
