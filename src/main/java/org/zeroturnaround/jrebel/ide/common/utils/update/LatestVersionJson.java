/*
 * Reads a JSON document describing the newest plugin versions and decides whether an update should
 * be offered for a given IDE product and version. The public constructor downloads the document
 * over HTTP, honouring proxy settings and a configurable endpoint. A missing or unparsable
 * response becomes an empty object, so later lookups return null or an empty list instead of
 * failing. Lookups are keyed by the lower-cased enum name of the product.
 */
package org.zeroturnaround.jrebel.ide.common.utils.update;

import com.talnolio.javarebel.conf.RebelConf;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.zeroturnaround.common.util.HttpClientBuilder;
import org.zeroturnaround.http.ProxySettings;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.client.spi.JRebelClientSettings;

public class LatestVersionJson {
  private static final Log log = JRebelClientAdapter.getInstance().getLogger(LatestVersionJson.class);

  private static final String LATEST_VERSION_ENDPOINT = "https://update.vendor.example/jrebel/version-info.json";

  private final JSONObject json;

  /**
   * Performs a blocking network call during construction; any fetch failure yields null text and
   * therefore an empty JSON object.
   */
  public LatestVersionJson() {
    this(fetchVersionInfo());
  }

  LatestVersionJson(String jsonString) {
    json = parseJson(jsonString);
  }

  private JSONObject parseJson(String jsonString) {
    if (jsonString == null) {
      return new JSONObject();
    }
    // json-simple returns null for malformed text, which the next check turns into an empty
    // object.
    JSONObject parsed = (JSONObject) JSONValue.parse(jsonString);
    if (parsed == null) {
      return new JSONObject();
    }
    return parsed;
  }

  @Nullable
  public String getLatestVersion(@NotNull JRebelClientSettings.Product platform, @NotNull PlatformVersion version) {
    List<String> deprecatedVersionsForMyIDE = getDeprecatedVersions(platform);
    // A deprecated IDE version gets null, so no newer version is reported even when one is listed.
    if (isDeprecated(version, deprecatedVersionsForMyIDE)) {
      return null;
    }

    return getLatestAvailableVersion(platform);
  }

  boolean isDeprecated(@NotNull PlatformVersion version, List<String> deprecatedVersionsForMyIDE) {
    // Copying keeps the caller's list unchanged. For example, deprecated ["2019.1"] and matchable
    // ["2019.1", "2019"] leave ["2019.1"], so the result is true.
    List<String> versions = new ArrayList<>(deprecatedVersionsForMyIDE);
    versions.retainAll(version.getMatchableVersions());
    return !versions.isEmpty();
  }

  @Nullable
  String getLatestAvailableVersion(@NotNull JRebelClientSettings.Product ide) {
    JSONObject versions = (JSONObject) json.get("latestVersions");
    if (versions == null) {
      return null;
    }
    return (String) versions.get(getProductId(ide));
  }

  @NotNull
  List<String> getDeprecatedVersions(@NotNull JRebelClientSettings.Product ide) {
    List<String> result = new ArrayList<>();
    JSONObject versions = (JSONObject) json.get("deprecatedVersions");
    if (versions == null) {
      return result;
    }
    JSONArray ideVersions = (JSONArray) versions.get(getProductId(ide));
    if (ideVersions == null) {
      return result;
    }
    for (Object version : ideVersions) {
      result.add((String) version);
    }
    return result;
  }

  private String getProductId(JRebelClientSettings.Product ide) {
        return ide.name().toLowerCase(Locale.US);
  }

  @Nullable
  private static String fetchVersionInfo() {
    // get proxy
    ProxySettings proxy = JRebelClientAdapter.getInstance().getClientSettings().getProxyFor(getEndpointUrl());

    // The client uses a 20-second timeout and is closed when the block exits.
    try (CloseableHttpClient client = new HttpClientBuilder().withProxySettings(proxy).withTimeout(TimeUnit.SECONDS.toMillis(20)).build()) {
      HttpGet request = new HttpGet(getEndpointUrl().toURI());
      HttpResponse response = client.execute(request);
      int statusCode = response.getStatusLine().getStatusCode();
      log.trace("Got status code {}", statusCode);
      // Any status other than 200 falls through and returns null.
      if (statusCode == HttpStatus.SC_OK) {
        return EntityUtils.toString(response.getEntity());
      }
    } catch (IOException | URISyntaxException e) {
      log.warn("Error checking new version available", e);
    }
    return null;
  }

  private static URL getEndpointUrl() {
    try {
      // The rebel.ide.test.version_info_url setting, when present, replaces the built-in endpoint.
      String url = RebelConf.getString("rebel.ide.test.version_info_url", LATEST_VERSION_ENDPOINT);
      return new URL(url);
    } catch (MalformedURLException e) {
      throw new IllegalStateException(e);
    }
  }

}
