package de.renrator.renratorRFID;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "de.renrator.renratorRFID";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "standard";
}
