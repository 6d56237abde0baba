/*
 * Stand-in for the plug-in update site: the new-version endpoint (GET /jrebel/, asked with the
 * x-rebel-* headers) and the version-info file (GET /jrebel/version-info.json). Both answer from
 * <data folder>/update/version-info.json, which a run writes:
 * {"latestVersions": {"<id>": "<version>"}, "deprecatedVersions": {"<id>": ["<platform version>"]}}.
 * The endpoint answers latestVersions[x-rebel-platform-name] as plain text.
 */
package stubs;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class UpdateSiteStub {

  private static final String[] HEADERS = { "x-rebel-platform-name", "x-rebel-platform-version",
      "x-rebel-product-name", "x-rebel-product-version", "x-rebel-plugin-version" };

  private final File file;

  public UpdateSiteStub(HttpServer server, File dataDir) {
    file = new File(dataDir, "update/version-info.json");
    server.createContext("/jrebel/", this::handle);
  }

  private void handle(HttpExchange ex) throws IOException {
    String path = ex.getRequestURI().getPath();
    if (!file.isFile()) {
      send(ex, 404, "no " + file);
    } else if (path.equals("/jrebel/version-info.json")) {
      send(ex, 200, FileUtils.readFileToString(file, StandardCharsets.UTF_8));
    } else if (path.equals("/jrebel/")) {
      for (String header : HEADERS) {
        if (ex.getRequestHeaders().getFirst(header) == null) {
          send(ex, 400, "missing header " + header);
          return;
        }
      }
      JSONObject info = (JSONObject) JSONValue.parse(FileUtils.readFileToString(file, StandardCharsets.UTF_8));
      Object latest = ((JSONObject) info.get("latestVersions")).get(ex.getRequestHeaders().getFirst(HEADERS[0]));
      send(ex, latest == null ? 404 : 200, latest == null ? "unknown platform" : latest.toString());
    } else {
      send(ex, 404, path);
    }
  }

  private static void send(HttpExchange ex, int status, String text) throws IOException {
    byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
    ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
    ex.getResponseBody().write(bytes);
    ex.close();
  }
}
