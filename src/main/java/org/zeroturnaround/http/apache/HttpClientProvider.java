/*
 * Sends GET, DELETE and form-encoded POST requests through Apache HttpClient. Each call builds a
 * fresh client with its own single-connection manager and closes it when the call ends. Each call
 * also builds its http and https scheme registry from the instance's hostname-verification flag
 * and trust strategy. It then applies the optional redirect strategy, the per-request timeout and
 * any proxy the ProxyProvider gives. The setters only store settings, so they take effect from the
 * next executeRequest. The response body is read as UTF-8 text and returned with the status code.
 */
package org.zeroturnaround.http.apache;

import java.io.IOException;
import java.net.URL;
import java.security.GeneralSecurityException;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.HttpClient;
import org.apache.http.client.RedirectStrategy;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.TrustStrategy;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zeroturnaround.http.HttpConstants;
import org.zeroturnaround.http.HttpProvider;
import org.zeroturnaround.http.ProxyProvider;
import org.zeroturnaround.http.ProxySettings;
import org.zeroturnaround.http.Request;
import org.zeroturnaround.http.Response;
import org.zeroturnaround.http.ZTTrustStrategy;
import org.zeroturnaround.http.standard.ZTAllowAllHostVerifier;

public class HttpClientProvider implements HttpProvider, HttpConstants {
  
  private static final Logger log = LoggerFactory.getLogger(HttpClientProvider.class);

  /**
   * Defaults to true; false makes sslSocketFactory use ZTAllowAllHostVerifier instead of the
   * browser-compatible verifier.
   */
  private boolean verifyHostnames = true;
  /**
   * Null until setTrustStrategy is called; it is passed straight to
   * HttpsSocketFactoryLock.getFactory on every request.
   */
  private TrustStrategy trustStrategy;
  /**
   * May be null, in which case requests go out with no proxy.
   */
  private final ProxyProvider proxyProvider;
  private RedirectStrategy redirectStrategy;

  public HttpClientProvider(ProxyProvider proxyProvider) {
    this.proxyProvider = proxyProvider;
  }

  @Override
  public Response executeRequest(String requestMethod, Request request) throws IOException, GeneralSecurityException {

    URL url = request.urlFor(requestMethod);
    // A new manager and client per call means no connections or cookies carry over between
    // requests. The finally block below closes the client on both success and failure.
    SingleClientConnManager connectionManager = new SingleClientConnManager(createRegistry());
    DefaultHttpClient httpClient = new Java14DefaultHttpClient(connectionManager);

    try {
      if (redirectStrategy != null) {
        httpClient.setRedirectStrategy(redirectStrategy);
      }

      // One value serves as both the connect timeout and the socket read timeout, in milliseconds
      // as HttpConnectionParams expects.
      if (request.getTimeout() != null) {
        HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), request.getTimeout());
        HttpConnectionParams.setSoTimeout(httpClient.getParams(), request.getTimeout());
      }

      if (proxyProvider != null) {
        // The chosen proxy is logged even when it is null, which means a direct connection.
        // Credentials are scoped to the proxy's own host and port.
        ProxySettings proxy = proxyProvider.getProxyFor(url);
        log.info("Using proxy: " + proxy + " for URL [" + url + "]");
        if (proxy != null) {
          httpClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, new HttpHost(proxy.proxyHost, proxy.proxyPort));
          if (proxy.proxyUser != null) {
            httpClient.getCredentialsProvider().setCredentials(new AuthScope(proxy.proxyHost, proxy.proxyPort), new UsernamePasswordCredentials(proxy.proxyUser, proxy.proxyPassword));
          }
        }
      }

      HttpRequestBase requestBase = null;

      // Method names are matched case-sensitively. For example, "get" or "PUT" leaves requestBase
      // null and ends in UnsupportedOperationException.
      if ("GET".equals(requestMethod)) {
        requestBase = new HttpGet(url.toExternalForm());
      } else if ("DELETE".equals(requestMethod)) {
        requestBase = new HttpDelete(url.toExternalForm());
      } else if ("POST".equals(requestMethod)) {
        HttpPost method = new HttpPost(url.toExternalForm());
        method.setHeader("Content-Type", "application/x-www-form-urlencoded");
        // StringEntity without a charset argument encodes the form text in the library's default
        // charset.
        method.setEntity(new StringEntity(request.urlEncodedParams()));
        requestBase = method;
      }

      if (requestBase == null) {
        throw new UnsupportedOperationException("HTTP Method " + requestMethod + " not implemented.");
      }

      // Headers are applied after the POST content type, so a Content-Type header in the request
      // replaces the form type because setHeader overwrites.
      for (Request.Pair header : request.getHeaders()) {
        requestBase.setHeader(header.key, header.value);
      }

      return executeHttpMethod(httpClient, requestBase);
    } finally {
      httpClient.close();
    }
  }

  private SchemeRegistry createRegistry() throws GeneralSecurityException {
    SchemeRegistry registry = new SchemeRegistry();

    registry.register(new Scheme("http", 80, PlainSocketFactory.getSocketFactory()));
    // Ports 80 and 443 are the defaults used when a URL gives no port.
    registry.register(new Scheme("https", 443, sslSocketFactory()));

    return registry;
  }

  private SSLSocketFactory sslSocketFactory() throws GeneralSecurityException {
    X509HostnameVerifier hostnameVerifier = verifyHostnames ? SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER : ZTAllowAllHostVerifier.INSTANCE;
    // The hostname verifier chosen above is combined with the current trust strategy by
    // HttpsSocketFactoryLock to build the https factory.
    return HttpsSocketFactoryLock.getFactory(trustStrategy, hostnameVerifier);
  }

  /**
   * EntityUtils.toString reads the entity fully, which also consumes the response before the
   * caller's finally closes the client.
   */
  private Response executeHttpMethod(HttpClient client, HttpUriRequest method) throws IOException {
    HttpResponse resp = client.execute(method);
    // an answer without a body, such as 204 No Content, has no entity
    String responseBody = resp.getEntity() != null ? EntityUtils.toString(resp.getEntity(), "UTF-8") : "";

    return new Response(resp.getStatusLine().getStatusCode(), responseBody);
  }

  @Override
  public void setVerifyHostnames(boolean value) {
    verifyHostnames = value;
  }

  @Override
  public void setTrustStrategy(ZTTrustStrategy trustStrategy) {
    // Wraps the ZTTrustStrategy so it can be handed to Apache's SSL factory as a TrustStrategy.
    this.trustStrategy = new TrustStrategyWrapper(trustStrategy);
  }

  @Override
  public void setRedirectStrategy(RedirectStrategy strategy) {
    this.redirectStrategy = strategy;
  }

}
