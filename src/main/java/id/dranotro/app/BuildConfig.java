package id.dranotro.app;

public final class BuildConfig {
  // This class is for use in Java code that needs the app's version, name, etc.

  public static final boolean DEBUG = Boolean.parseBoolean(
      /* [CDATA[ */ "false" /* ]] */);

  /** Uniquely identifies the package for which this BuildConfig is generated. */
  public static final String APPLICATION_ID =
      /* [CDATA[ */ "id.dranotro.app" /* ]] */;

  /** The name of the current build flavor. */
  public static final String FLAVOR =
      /* [CDATA[ */ "produksi" /* ]] */;

  /** The version code of the application. */
  public static final int VERSION_CODE =
      /* [CDATA[ */ 22 /* ]] */;

  /** The version name of the application. */
  public static final String VERSION_NAME =
      /* [CDATA[ */ "1.10.5" /* ]] */;

  /** The name of the current build type. */
  public static final String BUILD_TYPE =
      /* [CDATA[ */ "release" /* ]] */;

  public static final boolean DEMO =
      /* [CDATA[ */ false /* ]] */;

  public static final boolean SERVER_ONLY =
      /* [CDATA[ */ true /* ]] */;

  public static final boolean AUTO_FIND =
      /* [CDATA[ */ false /* ]] */;

  /** URL default server. */
  public static final String CLOUD_URL =
      /* [CDATA[ */ "https://server.example" /* ]] */;

  /** Konfigurasi Firebase untuk push. */
  public static final String FB_PROJECT =
      /* [CDATA[ */ "YOUR_FB_PROJECT" /* ]] */;

  public static final String FB_APP_ID =
      /* [CDATA[ */ "YOUR_FB_APP_ID" /* ]] */;

  public static final String FB_API_KEY =
      /* [CDATA[ */ "YOUR_FB_API_KEY" /* ]] */;

  public static final String FB_SENDER =
      /* [CDATA[ */ "YOUR_FB_SENDER" /* ]] */;
}
