package com.talnolio.javarebel.conf;

/**
 * Licensing settings as the engine sees them: the licence-server URL and email set for the time of an
 * activation, else those of the settings (rebel.license.url, rebel.license.email), and the myJRebel
 * address (rebel.myjrebel.url).
 */
public class a {
  private static volatile String licenseServerUrl;
  private static volatile String licenseServerEmail;

  public static void a(String url) {
    licenseServerUrl = url;
  }

  public static void b(String email) {
    licenseServerEmail = email;
  }

  public static String c() {
    return licenseServerUrl != null ? licenseServerUrl : RebelConf.getProperty(RebelProperties.PROPERTY_REBEL_LICENSE_SERVER_URL);
  }

  public static String d() {
    return licenseServerEmail != null ? licenseServerEmail : RebelConf.getProperty(RebelProperties.PROPERTY_REBEL_LICENSE_EMAIL);
  }

  public static String a() {
    return RebelConf.getString("rebel.myjrebel.url", "https://my.vendor.example");
  }
}
