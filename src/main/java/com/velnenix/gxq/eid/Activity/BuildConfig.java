package com.velnenix.gxq.eid.Activity;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.velnenix.gxq";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 122;
  public static final String VERSION_NAME = "1.2.2";
  public static final String CA_REQ_URL = "http://www.ca-server.example:9538/gxq-core/ca";
  public static final String AUTH_SIGN_SERVER_URL = "http://www.ca-server.example:9538/gxq-core/ca/biz";
  public static final String TSM_URL = "http://203.0.113.10:5180/tsm-c/mocam.do";
  public static final String REQ_URL = "http://www.ca-server.example:9538/gxq-core/";
  public static final String CHECK_UPDATE = "http://www.update-server.example/check/";
}
