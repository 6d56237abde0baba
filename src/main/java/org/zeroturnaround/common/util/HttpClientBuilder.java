/*
 * Wraps Apache HttpClient's builder so callers can set timeouts and an optional proxy through
 * chained calls and then obtain a CloseableHttpClient. Each instance owns one Apache builder,
 * created with a user agent of the form product/plugin-version, and one RequestConfig builder; the
 * with* methods change these and return this. build() and buildSecure() both turn the request
 * config into the client's default config and install a TLS socket factory built on
 * TLSSocketConnectionFactory. The user-agent string is computed once and cached in a static field
 * that every instance shares.
 */
package org.zeroturnaround.common.util;

import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.NTCredentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.conn.ssl.BrowserCompatHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.http.ProxySettings;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.client.spi.JRebelClientSettings;

/**  Generic HttpClient Builder that incapsulates framework-specific settings from outside world.
 *   Currently is based on Apache HTTP Client.
 **/
public final class HttpClientBuilder {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(HttpClientBuilder.class);

  /**
   * Field initialisers run before the constructor body, so getUserAgent() already reads the client
   * settings from the JRebelClientAdapter singleton during construction.
   */
  private final org.apache.http.impl.client.HttpClientBuilder builder =
      org.apache.http.impl.client.HttpClientBuilder.create().setUserAgent(getUserAgent());

  private final RequestConfig.Builder requestConfigBuilder = RequestConfig.custom();

  /**
   * Filled lazily by getUserAgent and then reused by every later instance.
   */
  private static String userAgent;

  /**
   * One minute is 60000 ms, passed through the long overload, which narrows it to int.
   */
  public HttpClientBuilder() {
    // Set by default to 1 minute
    withTimeout(TimeUnit.MINUTES.toMillis(1));
  }

  private String getUserAgent() {
    if (userAgent == null) {
      userAgent = makeUserAgentName();
    }
    return userAgent;
  }

  /**
   * Example: an IntelliJ product with no plugin version set gives "JRebel-for-IntelliJ/unknown".
   */
  private String makeUserAgentName() {
    JRebelClientSettings setting = JRebelClientAdapter.getInstance().getClientSettings();
    final String productName = getProductName(setting.getProduct());
    final String pluginVersion = StringUtils.defaultString(setting.getIdePluginVersion(), "unknown");
    return String.format("%s/%s", productName, pluginVersion);
  }

  /**
   * Any product not listed in the switch falls through to the standalone name.
   */
  private static String getProductName(JRebelClientSettings.Product product) {
    switch (product) {
      case ECLIPSE:
        return "JRebel-for-Eclipse";
      case INTELLIJ:
        return "JRebel-for-IntelliJ";
      case NETBEANS:
        return "JRebel-for-NetBeans";
      case JDEVELOPER:
        return "JRebel-for-JDeveloper";
    }
    return "JRebel-for-Standalone";
  }

  /**
   * Null leaves the builder unchanged. Otherwise the proxy host and port go into the request
   * config, and credentials are registered only when a proxy user is set, scoped to that same host
   * and port. Any exception is logged and swallowed, so this is still returned, possibly with the
   * proxy set but no credentials.
   */
  public HttpClientBuilder withProxySettings(@Nullable ProxySettings proxySettings) {
    if (proxySettings == null) {
      log.trace("proxySettings are null");
      return this;
    }
    try {
      log.trace("Setting up proxy with {}", proxySettings);
      HttpHost proxy = new HttpHost(proxySettings.proxyHost, proxySettings.proxyPort);
      requestConfigBuilder.setProxy(proxy);
      if (proxySettings.proxyUser != null) { // username and password are optional parameters
        CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
        credentialsProvider.setCredentials(
            new AuthScope(proxySettings.proxyHost, proxySettings.proxyPort),
            makeProxyCredentials(proxySettings.proxyUser, proxySettings.proxyPassword));
        builder.setDefaultCredentialsProvider(credentialsProvider);
      }
    } catch (Exception t) {
      log.warn("Got exception when setting up proxy", t);
    }
    return this;
  }

  /**
   * NTLM credentials are chosen when the http.auth.preference system property equals NTLM ignoring
   * case, with domain and workstation taken from USERDOMAIN and COMPUTERNAME, or empty strings
   * when those are unset; otherwise plain username/password credentials are made. The log lines
   * record only whether the password is non-empty, never its value.
   */
  public static Credentials makeProxyCredentials(String name, String password) {
    final Credentials result;
    final String scheme = System.getProperty("http.auth.preference");
    log.info("MakeProxyCredentials for scheme:" + (StringUtils.isBlank(scheme) ? "DEFAULT" : scheme));
    if ("NTLM".equalsIgnoreCase(scheme)) {
      final String domainName = System.getenv("USERDOMAIN");
      final String workstationName = System.getenv("COMPUTERNAME");
      result = new NTCredentials(
          name,
          password,
          workstationName == null ? "" : workstationName,
          domainName == null ? "" : domainName);
      log.info("Generated NTLM proxy credentials : name={}, pass={}, domain={}, workstation={}", nullSafeName(name), StringUtils.isNotEmpty(password), nullSafeName(domainName), nullSafeName(workstationName));
    } else {
      result = new UsernamePasswordCredentials(name, password);
      log.info("Generated proxy credentials : name={}, pass={}", nullSafeName(name), StringUtils.isNotEmpty(password));
    }
    return result;
  }

  private static String nullSafeName(final String name) {
    return name == null ? "<NONE>" : name;
  }

  /**
   * Sets both connection timeout and SO timeout.
   */
  public HttpClientBuilder withTimeout(int timeout) {
    // The same millisecond value applies to both the connect and the socket-read timeout.
    requestConfigBuilder.setConnectTimeout(timeout).setSocketTimeout(timeout);
    return this;
  }

  /**
   * Narrowed to int by a cast before it is applied.
   */
  public HttpClientBuilder withTimeout(long timeout) {
    return withTimeout((int) timeout);
  }

  /**
   * The request config is snapshotted here, so with* calls made afterwards affect only a later
   * build, not the returned client.
   */
  public CloseableHttpClient build() {
    return builder.setDefaultRequestConfig(requestConfigBuilder.build()).setSSLSocketFactory(createSslSocketFactory()).build();
  }

  /**
   * Performs the same steps as build().
   */
  public CloseableHttpClient buildSecure() {
      return builder.setDefaultRequestConfig(requestConfigBuilder.build()).setSSLSocketFactory(createSslSocketFactory()).build();
  }

  /**
   * Offers TLS 1.2, 1.1 and 1.0 with browser-compatible hostname checking. If construction fails,
   * the warning is logged and null is returned, and that null is what the Apache builder then
   * receives as its SSL factory.
   */
  private static LayeredConnectionSocketFactory createSslSocketFactory() {
    try {
      final X509HostnameVerifier hostnameVerifier = new BrowserCompatHostnameVerifier();
      final String[] supportedProtocols = new String[] { "TLSv1.2", "TLSv1.1", "TLSv1" };

      return new SSLConnectionSocketFactory(new TLSSocketConnectionFactory(), supportedProtocols, null, hostnameVerifier);
    } catch (Exception e) {
      log.warn("SocketFactory creation failed", e);
    }
    return null;
  }
}
