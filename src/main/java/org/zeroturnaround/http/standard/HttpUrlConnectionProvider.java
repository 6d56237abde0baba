/*
 * Sends HTTP requests through java.net.HttpURLConnection. POST parameters are written as a UTF-8
 * form body, and the whole response is read as UTF-8 text. The custom trust manager and the
 * hostname-verification flag are applied per connection, and only to HTTPS connections. When
 * reading fails with an IOException, a Response is still returned if the connection can report a
 * status code, so error statuses come back as responses. Redirect strategies are ignored.
 */
package org.zeroturnaround.http.standard;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.security.GeneralSecurityException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;

import org.apache.http.client.RedirectStrategy;
import org.zeroturnaround.http.HttpConstants;
import org.zeroturnaround.http.HttpProvider;
import org.zeroturnaround.http.Request;
import org.zeroturnaround.http.Response;
import org.zeroturnaround.http.ZTTrustStrategy;

/**
 * Standard HttpProvider Java implementation based on java.net.URL.
 */
public class HttpUrlConnectionProvider implements HttpProvider, HttpConstants {

  private boolean verifyHostnames = true;
  /**
   * Null until setTrustStrategy is called; while null, HTTPS connections keep their default SSL
   * socket factory.
   */
  private TrustManager trustManager;

  @Override
  public org.zeroturnaround.http.Response executeRequest(String requestMethod, Request request) throws IOException {
    // The body starts empty and the code starts at -1; both are returned as they stand when the
    // error path recovers a status code.
    StringBuffer body = new StringBuffer();
    int code = -1;

    HttpURLConnection conn = null;
    try {
      conn = (HttpURLConnection) request.urlFor(requestMethod).openConnection();

      conn.setRequestMethod(requestMethod);
      for (Request.Pair header : request.getHeaders()) {
        conn.addRequestProperty(header.key, header.value);
      }

      byte[] requestBytes = null;
      // A POST with no parameters sends no body and sets neither Content-Type nor Content-Length.
      if ("POST".equals(requestMethod) && request.hasParams()) {

        conn.setDoOutput(true);
        conn.setUseCaches(false);

        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        requestBytes = request.urlEncodedParams().getBytes("UTF-8");
        // Content-Length counts the encoded UTF-8 bytes rather than characters, matching exactly
        // what is written after connect.
        conn.setRequestProperty("Content-Length", String.valueOf(requestBytes.length));
      }

      if (conn instanceof HttpsURLConnection) {
        if (trustManager != null) {
          ((HttpsURLConnection) conn).setSSLSocketFactory(new ZTSSLSocketFactory(trustManager));
        }
        if (!verifyHostnames) {
          ((HttpsURLConnection) conn).setHostnameVerifier(AllowAllHostnameVerifier.INSTANCE);
        }
      }

      // Request properties and SSL settings must all be set before this call, because
      // HttpURLConnection rejects changes once connected.
      conn.connect();

      if ("POST".equals(requestMethod) && requestBytes != null) {
        OutputStream out = null;
        try {
          out = conn.getOutputStream();
          out.write(requestBytes);
          out.flush();
        } finally {
          if (out != null) {
            out.close();
          }
        }
      }

      InputStream inStream = null;
      try {
        // HttpURLConnection throws IOException here for error statuses. The exception passes
        // through the finally block, which still closes the stream and disconnects, and reaches
        // the outer catch.
        inStream = conn.getInputStream();
        InputStreamReader in = new InputStreamReader(inStream, "UTF-8");

        char[] buf = new char[128];
        int len;

        while ((len = in.read(buf)) != -1) {
          body.append(buf, 0, len);
        }

        code = conn.getResponseCode();
      } finally {
        if (inStream != null) {
          try {
            inStream.close();
          } catch (Exception e) {
          }
        }

        try {
          conn.disconnect();
        } catch (Exception e) {
        }
      }

    } catch (IOException e) {
      // Example: a 404 makes getInputStream throw; if getResponseCode then reports 404, the method
      // returns 404 with an empty body. If conn is still null because openConnection failed, the
      // resulting NullPointerException is caught and the original IOException is rethrown.
      try {
        code = conn.getResponseCode();
      } catch (Exception ex) {
        throw e;
      }
    }

    return new Response(code, body.toString());
  }

  @Override
  public void setVerifyHostnames(boolean value) {
    verifyHostnames = value;
  }

  @Override
  public void setTrustStrategy(ZTTrustStrategy trustStrategy) throws GeneralSecurityException {
    this.trustManager = new TrustStrategyWrapper(trustStrategy);
  }

  @Override
  public void setRedirectStrategy(RedirectStrategy strategy) {
    // NOT SUPPORTED
  }

  public static final class AllowAllHostnameVerifier implements HostnameVerifier {

    public static final AllowAllHostnameVerifier INSTANCE = new AllowAllHostnameVerifier();

    @Override
    public boolean verify(String hostname, SSLSession session) {
      return true;
    }
  }

}
