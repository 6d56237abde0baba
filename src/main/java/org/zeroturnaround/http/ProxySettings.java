package org.zeroturnaround.http;

/**
 * An HTTP proxy; user and password are null when the proxy needs no authentication.
 */
public class ProxySettings {

  public final String proxyHost;
  public final int proxyPort;
  public final String proxyUser;
  public final String proxyPassword;

  public ProxySettings(String proxyHost, int proxyPort, String proxyUser, String proxyPassword) {
    this.proxyHost = proxyHost;
    this.proxyPort = proxyPort;
    this.proxyUser = proxyUser;
    this.proxyPassword = proxyPassword;
  }

  @Override
  public String toString() {
    return "ProxySettings[" + proxyHost + ':' + proxyPort + (proxyUser == null ? "" : ", user " + proxyUser) + ']';
  }
}
