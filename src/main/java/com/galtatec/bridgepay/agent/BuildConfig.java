package com.galtatec.bridgepay.agent;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.galtatec.bridgepay.agent.debug";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 9;
  public static final String VERSION_NAME = "1.3.5";
  public static final String API_BASE = "https://agent-backend.example/api/agent/v1";
}
