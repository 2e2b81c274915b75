package com.ralvora.privilege3;

public final class BuildConfig {
  public final static boolean DEBUG = true;
}
