package org.zeroturnaround.javarebel.reporting.backend.impl;

import com.talnolio.javarebel.conf.RebelConf;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * The HTTP calls of the backends.
 */
class CollectorHttp {

  /**
   * Rebel property with the base URL of the metrics collector; when set, both backends send there
   * instead of to their own hosts.
   */
  static final String PROPERTY_METRICS_URL = "rebel.metrics.url";

  private static final int TIMEOUT = 30000;

  static String baseUrl(String def) {
    String url = RebelConf.getString(PROPERTY_METRICS_URL, def);
    return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
  }

  /**
   * Posts the body; any answer other than 2xx is an IOException.
   */
  static void post(String url, String contentType, String body, String userAgent) throws IOException {
    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
    try {
      conn.setConnectTimeout(TIMEOUT);
      conn.setReadTimeout(TIMEOUT);
      conn.setRequestMethod("POST");
      conn.setDoOutput(true);
      conn.setRequestProperty("Content-Type", contentType);
      if (userAgent != null) {
        conn.setRequestProperty("User-Agent", userAgent);
      }
      try (OutputStream out = conn.getOutputStream()) {
        out.write(body.getBytes(StandardCharsets.UTF_8));
      }
      int code = conn.getResponseCode();
      if (code / 100 != 2) {
        throw new IOException("Metrics collector " + url + " answered " + code);
      }
      try (InputStream in = conn.getInputStream()) {
        while (in.read() != -1) {
          // drain, so the connection can be reused
        }
      }
    } finally {
      conn.disconnect();
    }
  }
}
