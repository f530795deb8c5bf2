package net.valnovia.mobile;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "net.valnovia.mobile";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "prod";
  public static final int VERSION_CODE = 70004;
  public static final String VERSION_NAME = "7.0.1";
  public static final long EMBEDDED_UPDATE_BUILD = 202612080901L;
  public static final String UPDATE_BASE = System.getProperty("valnovia.update.base", "https://app.example/mobile/release/");
  public static final String UPDATE_CHANNEL = "release";
  public static final String UPDATE_PUBLIC_KEY = System.getProperty("valnovia.update.key", "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEqVDJk1Of6+gpZ4MyztDnFZelGf2E36IP2hZasGUzM94eFs1Q0zn0yIaxkydGypmkbVUrNMBCXv6Kthu26ViUKQ==");
}
