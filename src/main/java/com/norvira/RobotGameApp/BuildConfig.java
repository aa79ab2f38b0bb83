package com.norvira.RobotGameApp;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
